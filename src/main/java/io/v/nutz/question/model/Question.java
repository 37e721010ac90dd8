/*
 * Quiz header holding the settings for draws, repeats, scoring and raffles. Its issues are the
 * Question_issue rows whose iqid equals qid. saveAnswer reads ctMode and the start and end times
 * to decide whether an unfinished draw must belong to today. The platform tests expect each raffle
 * rule to become one scheduled raffle task.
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
 * 问卷: qlx 1 投票, 2 答题; qflag 1 未发布, 2 已发布; ctMode 1 每日抽题, 2 随机抽题, 3 必答常规题
 */
@Data
@Table("question")
public class Question implements Serializable {
    @Name
    @Prev(els = @EL("uuid()"))
    private String qid;
    @ColDefine(type = ColType.TEXT)
    private String qtitle;
    private Integer qlx;
    private Integer qflag;
    private String qctime;
    private String qcreator;
    // 开始和结束时间, 毫秒
    private Long startTime;
    private Long endTime;
    private Integer ctMode;
    private Integer ranDomSingleIssueNum;
    private Integer ranDomSum;
    private Boolean disruptingOrder;
    private Boolean canRepeatedAnswer;
    private Integer canRepeatedAnswerNum;
    // 1 取最高分, 其它取最后一次
    private Integer calcScoreMode;
    private Boolean isRaffle;
    @ColDefine(type = ColType.TEXT)
    private List<RaffleRule> raffleRule;
    /**
     * Not a column: it is filled only when links are fetched, with issues whose iqid equals this
     * qid.
     */
    @Many(field = "iqid")
    private List<Question_issue> issues;

    @Data
    public static class RaffleRule implements Serializable {
        private Date raffleTime;
        // 中奖人数
        private Integer winnerNum;
    }
}
