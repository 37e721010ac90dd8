/*
 * Stored definition of a scheduled job. jobClass holds a fully qualified Job class name, cron a
 * Quartz expression with seconds first and an optional year, and data JSON text. The raffle tests
 * expect data to carry the quiz id and winnerNum.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 定时任务
 */
@Data
@Table("sys_task")
public class Sys_task implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    @ColDefine(width = 255)
    private String name;
    @ColDefine(width = 255)
    private String jobClass;
    @ColDefine(width = 255)
    private String note;
    private String cron;
    @ColDefine(type = ColType.TEXT)
    private String data;
    private Boolean disabled;
}
