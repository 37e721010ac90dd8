/*
 * Prize record that the raffle job inserts for each user it draws. The job copies the user's names
 * at draw time, sets isReceive to 0 and leaves receiveTime empty.
 */
package io.v.nutz.question.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * 中奖记录
 */
@Data
@Table("question_winner")
public class QuestionWinner implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String questionId;
    private String userId;
    private String loginName;
    private String userName;
    private String unionName;
    private String unitName;
    private Date winDate;
    // 0 未领取, 1 已领取
    private Integer isReceive;
    private Date receiveTime;
}
