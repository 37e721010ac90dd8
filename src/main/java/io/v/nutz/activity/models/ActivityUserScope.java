/*
 * Maps one user id to one group id per row, with no declared primary key.
 */
package io.v.nutz.activity.models;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.Table;

/**
 * 活动用户分组
 */
@Data
@Table("activity_user_scope")
public class ActivityUserScope implements Serializable {
    private String groupId;
    private String userId;
}
