/*
 * H5 user row whose id is a UUID that the uuid() expression fills before insert, so callers leave
 * it null. The raffle job copies loginname, username, unionName and unitName into each winner row.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * H5 用户
 */
@Data
@Table("user")
public class User implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    // SHA-256, hex
    @ColDefine(width = 64)
    private String password;
    private String unionName;
    private String unitName;
}
