/*
 * An option of an issue, linked by wiid to the issue's iid and listed in wpxbh order. An issue
 * scores only when the set of chosen wid values equals the set of its isRight options.
 */
package io.v.nutz.question.model;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 选项
 */
@Data
@Table("question_wor")
public class Question_wor implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String wid;
    private String wiid;
    private Integer wpxbh;
    @ColDefine(type = ColType.TEXT)
    private String wtxt;
    @ColDefine(type = ColType.TEXT)
    private String wsm;
    @ColDefine(width = 255)
    private String wimg;
    // 是否正确选项
    private Boolean isRight;
}
