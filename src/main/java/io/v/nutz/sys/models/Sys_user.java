/*
 * Platform staff account with a UUID id that uuid() fills before insert; a width of 64 fits a
 * SHA-256 digest written as hex, 32 bytes at two characters each.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 平台用户
 */
@Data
@Table("sys_user")
public class Sys_user implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    // SHA-256, hex
    @ColDefine(width = 64)
    private String password;
}
