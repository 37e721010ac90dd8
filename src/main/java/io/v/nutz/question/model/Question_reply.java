/*
 * One chosen option of one issue in a user's answer. saveAnswer fills qid, userId, ridentity (with
 * the login name) and rtime. Scoring groups rwid values by issueId, so a multiple-choice answer is
 * several rows sharing one issueId.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 作答
 */
@Data
@Table("question_reply")
public class Question_reply implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String rid;
    private String qid;
    private String issueId;
    private String rwid;
    @ColDefine(type = ColType.TEXT)
    private String rval;
    private Date rtime;
    private String ridentity;
    private String userId;
}
