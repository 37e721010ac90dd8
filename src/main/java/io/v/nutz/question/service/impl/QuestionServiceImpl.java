/*
 * Implements the quiz service on top of BaseServiceImpl's Dao. The query helpers attach a result
 * callback to the caller's Sql, execute it and return the list the callback collected. saveAnswer
 * ties the answer tables together. It stores the replies first. On submit it then computes a score
 * from the options table, marks the current draw in the random-issue table finished, and inserts
 * one score row.
 */
package io.v.nutz.question.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionRandomIssue;
import io.v.nutz.question.model.QuestionUserScore;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.model.Question_wor;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class QuestionServiceImpl extends BaseServiceImpl<Question> implements QuestionService {
    public QuestionServiceImpl(Dao dao) {
        super(dao);
    }

    // pageNumber and pageSize come straight from PageForm, whose defaults give page 1 of 10 rows;
    // the Sql goes to listPage unchanged.
    public Pagination list(PageForm pageForm, Sql sql) {
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    public List<NutMap> listMap(Sql sql) {
        // The maps callback makes execute collect each row as a map; getList then returns what it
        // collected.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public <T> List<T> listEntity(Sql sql, Class<T> klass) {
        // The entities callback maps columns to fields through the entity set on the Sql, so the
        // entity for klass must be set before execute.
        sql.setCallback(Sqls.callback.entities());
        sql.setEntity(dao().getEntity(klass));
        dao().execute(sql);
        return sql.getList(klass);
    }

    // Compares calendar days in the JVM default time zone. For example, 23:00 and 01:00 the next
    // morning are only two hours apart but count as different days.
    public boolean isSameDay(Long startTime, Long endTime) {
        return DateUtil.isSameDay(DateUtil.date(startTime), DateUtil.date(endTime));
    }

    // Each call is one READ_COMMITTED transaction, so if scoring, the draw update or the score
    // insert fails, the replies inserted below are rolled back too.
    @Aop("txREAD_COMMITTED")
    public void saveAnswer(Question_reply[] replies, String questionId, Boolean isSave, Integer takeTime) {
        // The user is read from the current Shiro principal rather than passed in.
        String userId = ShiroUtil.getUserId(), loginname = ShiroUtil.getPlatformLoginname();
        // One timestamp for the whole call, so every reply saved together shares the same rtime.
        Date now = new Date();
        // Each reply's question, user, identity and time are overwritten whatever the client sent;
        // an empty array inserts nothing. The replies are stored even for a draft save.
        for (Question_reply reply : replies) {
            reply.setQid(questionId);
            reply.setUserId(userId);
            reply.setRidentity(loginname);
            reply.setRtime(now);
            dao().insert(reply);
        }
        // A null isSave counts as false: the replies stay saved as a draft, and no score row is
        // written and no draw is changed.
        if (!Boolean.TRUE.equals(isSave)) {
            return;
        }
        // 一题的所选项与正确选项完全相同才得分
        Map<String, Set<String>> chosen = Arrays.stream(replies)
                .collect(Collectors.groupingBy(Question_reply::getIssueId, Collectors.mapping(Question_reply::getRwid, Collectors.toSet())));
        // Example: replies A on the single issue and X and Y on the multi issue give chosen =
        // {single:{A}, multi:{X,Y}}. Against right sets {A} and {X,Y} this scores 2. Only issues
        // that appear in the replies are scored, with one query per issue, and a repeated rwid
        // collapses in its set.
        int score = 0;
        for (Map.Entry<String, Set<String>> en : chosen.entrySet()) {
            // The right options are loaded from the options table; the client does not supply
            // correctness.
            Set<String> right = dao().query(Question_wor.class, Cnd.where("wiid", "=", en.getKey()).and("isRight", "=", true))
                    .stream().map(Question_wor::getWid).collect(Collectors.toSet());
            // Because this is set equality, choosing X, Y and Z against {X, Y} scores nothing, and
            // so does choosing X alone.
            if (!right.isEmpty() && right.equals(en.getValue())) {
                score++;
            }
        }
        // 结束本次抽题: 每日抽题和多天随机抽题取当天的, 其它取最后一次
        Question question = fetch(questionId);
        // Only unfinished draws by this user on this quiz qualify, so a submit after the draw has
        // already been finished finds none.
        Cnd cnd = Cnd.where("questionId", "=", questionId).and("userId", "=", userId).and("isFinish", "=", false);
        // Example: ctMode 1, or ctMode 2 over a window spanning three days, adds the today filter;
        // ctMode 2 within a single day, or ctMode 3, keeps any unfinished draw.
        if (question.getCtMode() == 1 || (question.getCtMode() == 2 && !isSameDay(question.getStartTime(), question.getEndTime()))) {
            // cnd is changed in place, so this filter becomes part of the fetch below;
            // DateUtil.today() gives a yyyy-MM-dd string.
            cnd.and("displayDate", "=", DateUtil.today());
        }
        // Sorting on num descending makes fetch return the newest of several unfinished draws.
        QuestionRandomIssue randomIssue = dao().fetch(QuestionRandomIssue.class, cnd.desc("num"));
        // With no draw found the score is still recorded; only the draw update is skipped.
        if (randomIssue != null) {
            randomIssue.setIsFinish(true);
            dao().update(randomIssue);
        }
        QuestionUserScore userScore = new QuestionUserScore();
        userScore.setQuestionId(questionId);
        userScore.setUserId(userId);
        userScore.setScore(score);
        // Example: finishing draw num 2 gives answerNum 2. With no draw and two earlier score
        // rows, the count gives 3; the count runs before this row is inserted.
        userScore.setAnswerNum(randomIssue != null && randomIssue.getNum() != null ? randomIssue.getNum()
                : dao().count(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", userId)) + 1);
        userScore.setAnswerDate(DateUtil.today());
        // Stored as a yyyy-MM-dd string taken from the draw's date, or today's date when there is
        // no draw.
        userScore.setDisplayDate(randomIssue != null && randomIssue.getDisplayDate() != null ? DateUtil.formatDate(randomIssue.getDisplayDate()) : DateUtil.today());
        userScore.setTakeTime(takeTime);
        dao().insert(userScore);
    }
}
