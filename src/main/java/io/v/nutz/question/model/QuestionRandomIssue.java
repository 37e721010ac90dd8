/*
 * One draw of issues for one user on one quiz. When saveAnswer submits, it marks the unfinished
 * draw with the highest num as finished and copies that num and displayDate into the new score
 * row.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 用户抽到的题目
 */
@Data
@Table("question_random_issue")
public class QuestionRandomIssue implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String questionId;
    private String userId;
    @ColDefine(type = ColType.TEXT)
    private List<String> issueIds;
    // 第几次抽题
    private Integer num;
    /**
     * saveAnswer looks only at rows where this is false, so a finished draw is never picked again.
     */
    private Boolean isFinish;
    private Date displayDate;
}
