/*
 * One row per submitted attempt, written by saveAnswer. score counts the issues answered exactly
 * right, answerNum is the draw number or the next attempt count, and displayDate is the draw's
 * date or today, formatted the same way as answerDate.
 */
package io.v.nutz.question.model;

import java.io.Serializable;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户成绩
 */
@Data
@Table("question_user_score")
public class QuestionUserScore implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String questionId;
    private String userId;
    private Integer score;
    private Integer answerNum;
    // yyyy-MM-dd
    private String answerDate;
    private String displayDate;
    // 用时
    private Integer takeTime;
}
