/*
 * Job that draws raffle winners for one quiz. Its Dao and service come from IoC injection. execute
 * reads questionId and winnerNum from the job data map, selects random eligible users through
 * QuestionService.listEntity, and inserts one winner row per user it picks.
 */
package io.v.nutz.task.job.question;

import io.v.nutz.modules.models.User;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionWinner;
import io.v.nutz.question.service.QuestionService;

import java.util.Date;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * 问卷抽奖: 在回答过该问卷且尚未中奖的 H5 用户中随机抽取抽奖规则的中奖人数
 */
@IocBean
public class QuestionRaffleJob implements Job {

    @Inject
    private Dao dao;

    @Inject
    private QuestionService questionService;

    public void execute(JobExecutionContext context) {
        // The merged map combines job and trigger data; wrapping it as a NutMap gives typed
        // getters for the two keys.
        NutMap rule = NutMap.WRAP(context.getMergedJobDataMap().getWrappedMap());
        String questionId = rule.getString("questionId");
        // If the quiz no longer exists, the job ends without drawing.
        if (dao.fetch(Question.class, questionId) == null) {
            return;
        }
        // Eligible users have at least one reply on this quiz and no existing win on it, so a
        // later rule on the same quiz never picks an earlier winner. Random ordering with LIMIT
        // @num returns up to num users, and fewer when not enough are eligible.
        Sql sql = Sqls.create("SELECT * FROM `user` WHERE id IN (SELECT userId FROM question_reply WHERE qid = @qid)"
                + " AND id NOT IN (SELECT userId FROM question_winner WHERE questionId = @qid) ORDER BY RAND() LIMIT @num");
        // @qid appears twice in the statement but is bound once by name.
        sql.setParam("qid", questionId).setParam("num", rule.getInt("winnerNum"));
        for (User user : questionService.listEntity(sql, User.class)) {
            QuestionWinner winner = new QuestionWinner();
            winner.setQuestionId(questionId);
            winner.setUserId(user.getId());
            winner.setLoginName(user.getLoginname());
            winner.setUserName(user.getUsername());
            winner.setUnionName(user.getUnionName());
            winner.setUnitName(user.getUnitName());
            // Each winner gets its own timestamp, and isReceive starts at 0.
            winner.setWinDate(new Date());
            winner.setIsReceive(0);
            dao.insert(winner);
        }
    }
}
