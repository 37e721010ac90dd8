/*
 * An issue of a quiz, tied to it because iqid holds the quiz qid; its options point back through
 * their wiid. The tests give issues a displayDate per day and expect daily draws to offer only
 * that day's issues.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 题目: itx 1 单选, 2 多选, 3 填空
 */
@Data
@Table("question_issue")
public class Question_issue implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String iid;
    private String iqid;
    /**
     * Ordering key when issues are listed; the platform tests expect it to number issues from 1 in
     * the order they were submitted.
     */
    private Integer ipxbh;
    @ColDefine(type = ColType.TEXT)
    private String iname;
    private Integer itx;
    private Date displayDate;
    /**
     * Filled only when links are fetched, with options whose wiid equals this iid.
     */
    @Many(field = "wiid")
    private List<Question_wor> wors;
}
