/*
 * Serves the mobile quiz and questionnaire pages. The empty handlers only render Beetl templates,
 * and every other method returns a JSON Result. questionInfo is the core: based on the question's
 * ctMode (1, 2 or 3), it reads or creates the current user's QuestionRandomIssue rows, which hold
 * the issue ids drawn for a date or numbered round, and then loads only those issues with their
 * options. answerInfo, checkUserFinishAnswer, checkCanAnswerAgain and getScore branch on the same
 * ctMode and on the same currentDate and randomCount request values, so the client must send the
 * values it used when loading the questions. Answers are saved through QuestionService, and the
 * winner endpoints list, count, verify and mark QuestionWinner rows as received.
 */
package io.v.nutz.question.controller;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionRandomIssue;
import io.v.nutz.question.model.QuestionUserScore;
import io.v.nutz.question.model.QuestionWinner;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.springframework.web.bind.annotation.PathVariable;

@IocBean
@At("/mobile/question/h5")
@Ok("json:full")
public class QuestionH5Controller {
    /**
     * Used for fetching questions, paging raw SQL into maps, loading linked records and saving
     * answers.
     */
    @Inject
    private QuestionService questionService;

    /**
     * Used directly for the per-user draw records (QuestionRandomIssue), score rows and winner
     * rows.
     */
    @Inject
    private Dao dao;

    @At("/list")
    @Ok("beetl:/mobile/question/list.html")
    @RequiresAuthentication
    public void list(){

    }

    @At("/poll/index")
    @Ok("beetl:/mobile/question/poll.html")
    public void pollIndex(){

    }

    @At("/shop/index")
    @Ok("beetl:/mobile/question/shop.html")
    public void shopIndex(){

    }

    @At("/cake/index")
    @Ok("beetl:/mobile/question/cake.html")
    public void cakeIndex(){

    }

    @At("/answer/index")
    @Ok("beetl:/mobile/question/answer.html")
    @RequiresAuthentication
    public void answerIndex(){

    }

    @At("/answer/raffle")
    @Ok("beetl:/mobile/question/raffle.html")
    @RequiresAuthentication
    public void raffle(){

    }

    /**
     * Logical.OR means holding either listed role is enough to open the scan page.
     */
    @At("/answer/scan")
    @Ok("beetl:/mobile/question/scan.html")
    @RequiresRoles(value = {"A06", "sysadmin"}, logical = Logical.OR)
    public void scan(){

    }

    /**
     * Pages questions of one qlx type. status 1 selects questions running now, and any other value
     * selects ended ones. Example with now = 1000: a question with start 500 and end 2000 matches
     * status 1, and one with end 900 matches status 0. A question that has not started yet matches
     * neither branch.
     */
    @At("/pageData")
    public Object pageData(PageForm pageForm, int status, int type){
        // Each row gets two correlated counts, topicTotal (its issues) and zjTotal (its winner
        // rows). The $condition placeholder is replaced by the Cnd built below.
        Sql sql = Sqls.create("select\n" +
                "    q.*,\n" +
                "    (select count(1) from question_issue where iqid = q.qid) as topicTotal ,\n" +
                "    (select count(1) from question_winner where questionId = q.qid) as zjTotal\n" +
                "from\n" +
                "    question q\n" +
                "    $condition\n");
        sql.setParam("today", DateUtil.today());
        Cnd cnd = Cnd.NEW();
        // The time columns are compared against the current epoch milliseconds, not against a date
        // string.
        long now = System.currentTimeMillis();
//        如果比当前时间小就为已结束
//        大就为进行中
        if(status == 1){
            cnd.and("q.startTime", "<", now);
            cnd.and("q.endTime", ">", now);
        }else{
            cnd.and("q.endTime", "<", now);
        }
        cnd.and("q.qlx","=", type);
        cnd.and("q.qflag", "=", 2);
        // Newest start time first, so the most recently opened questions lead each page.
        cnd.desc("q.startTime");
        sql.setCondition(cnd);
        // Page number and size come from the form, and the service wraps the rows and total into a
        // Pagination.
        Pagination pagination = questionService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        return Result.success(pagination);
    }

    /**
     * Returns true when the current user has at least one ActivityUserScope row whose groupId
     * equals the path segment. Otherwise it returns false.
     */
    @At("/checkPermission/?")
    public Object checkPermission(String activityUserScopeId){
        boolean exists = questionService.dao().count(
                ActivityUserScope.class,
                Cnd.where("groupId", "=", activityUserScopeId)
                        .and("userId", "=", ShiroUtil.getPrincipalProperty("id"))) > 0;
        return Result.success(exists);
    }

    /**
     * Works out which issue ids the user should see by building issueCnd per ctMode, and stores
     * each new draw so that a repeat call for the same date or round returns the same set. For a
     * ctMode other than 1, 2 or 3, issueCnd stays empty and every linked issue is loaded.
     */
    @At("/questionInfo/{id}")
    public Object questionInfo(@PathVariable String id,
                               @Param("currentDate") String currentDate,
                               @Param("randomCount") Integer randomCount){
        Question question = questionService.fetch(id);
        Cnd issueCnd = Cnd.NEW();
        Integer ctMode = question.getCtMode();
        // Mode 1 keeps one draw record per user per currentDate. The first call creates it from
        // the issues whose displayDate equals that date, so the set is the one scheduled for the
        // day and is not random.
        if(ctMode == 1){
//          每日抽题模式
            QuestionRandomIssue randomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid())
                    .and("userId", "=", ShiroUtil.getUserId())
                    .and("displayDate", "=", currentDate));
            if(Lang.isEmpty(randomIssue)) {
//                一天只取一次
                Sql issueSql = Sqls.queryString(" SELECT iid FROM `question_issue` where iqid = @qid AND displayDate = @displayDate");
                issueSql.setParam("qid", id);
                issueSql.setParam("displayDate", currentDate);
                dao.execute(issueSql);
                // The queryString result is an array holding one iid string per matching issue.
                String[] randomIssueIds = (String[]) issueSql.getResult();
                QuestionRandomIssue questionRandomIssue = new QuestionRandomIssue();
                questionRandomIssue.setQuestionId(id);
                questionRandomIssue.setUserId(ShiroUtil.getUserId());
                questionRandomIssue.setIssueIds(Arrays.asList(randomIssueIds));
                // num stays null in this mode, because records are told apart by displayDate
                // instead.
                questionRandomIssue.setNum(null);
                questionRandomIssue.setIsFinish(false);
                questionRandomIssue.setDisplayDate(DateUtil.parseDate(currentDate));
                dao.insert(questionRandomIssue);
                issueCnd.and("iid", "in", randomIssueIds);
            }else{
                issueCnd.and("iid", "in", randomIssue.getIssueIds());
            }
        }else if(ctMode == 2){
//           一段时间内随机抽题模式
            DateTime startTime = DateUtil.date(question.getStartTime());
            DateTime endTime = DateUtil.date(question.getEndTime());
            long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
            Integer ranDomSingleIssueNum = question.getRanDomSingleIssueNum();
            Integer ranDomSum = question.getRanDomSum();
            if(betweenDay == 0){
                // An explicit randomCount replays that round's stored ids. In Nutz, andEX drops
                // the clause when its value is null or empty.
                if(randomCount != null){
                    QuestionRandomIssue randomIssues = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid()).and("userId", "=", ShiroUtil.getUserId()).and("num", "=", randomCount));
                    issueCnd.andEX("iid", "in", randomIssues.getIssueIds());
                }else{
//                    一天出题模式
                    List<QuestionRandomIssue> randomIssues = dao.query(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid()).and("userId", "=", ShiroUtil.getUserId()));
                    // Resumes the first round whose isFinish is false. A null isFinish is not
                    // treated as unfinished.
                    List<String> notFinishIssueIds = randomIssues.stream().filter(v -> v.getIsFinish() != null && !v.getIsFinish()).findFirst().map(QuestionRandomIssue::getIssueIds).orElseGet(Collections::emptyList);
                    if(Lang.isNotEmpty(notFinishIssueIds)){
                        issueCnd.and("iid", "in", notFinishIssueIds);
                    }else{
                        // Every id drawn in any earlier round, so a new draw can exclude them.
                        List<String> hasAnswerIssueIds = randomIssues.stream().flatMap(v -> v.getIssueIds().stream()).collect(Collectors.toList());
                        // The highest round number so far, or 0 when the user has no records.
                        int maxAnswerNum = randomIssues.stream().mapToInt(QuestionRandomIssue::getNum).max().orElse(0);
                        Sql issueSql = null;
                        // ranDomSum caps the number of rounds. Example: with ranDomSum 3 and
                        // rounds 1 to 3 all finished, maxAnswerNum is 3, so the last round's ids
                        // are shown again instead of a fourth draw.
                        if(maxAnswerNum == ranDomSum){
//                            如果全部答过了就返回最后一次抽到的题
                            List<String> lastRanDomIssueIds = randomIssues.stream().filter(v -> v.getNum() == maxAnswerNum).flatMap(v -> v.getIssueIds().stream()).collect(Collectors.toList());
                            issueCnd.andEX("iid", "in", lastRanDomIssueIds);
                        }else{
//                            判断是否为0,为0的话不用带not in
                            if(maxAnswerNum == 0){
                                issueSql = Sqls.queryString(" SELECT iid FROM `question_issue` where iqid = @qid ORDER BY RAND() LIMIT @num");
                            }else{
                                // ORDER BY RAND() with LIMIT picks ranDomSingleIssueNum random
                                // issues among those never drawn before.
                                issueSql = Sqls.queryString(" SELECT iid FROM `question_issue` where iqid = @qid and iid not in (@issueIds) ORDER BY RAND() LIMIT @num");
                                issueSql.setParam("issueIds", hasAnswerIssueIds);
                            }
                            issueSql.setParam("qid", id);
                            issueSql.setParam("num", ranDomSingleIssueNum);
                            dao.execute(issueSql);
                            String[] randomIssueIds = (String[]) issueSql.getResult();
                            // A record is inserted only when the draw found ids. With an empty
                            // pool, no record is written and andEX below adds no iid filter.
                            if(Lang.isNotEmpty(randomIssueIds)){
                                QuestionRandomIssue questionRandomIssue = new QuestionRandomIssue();
                                questionRandomIssue.setQuestionId(id);
                                questionRandomIssue.setUserId(ShiroUtil.getUserId());
                                questionRandomIssue.setIssueIds(Arrays.asList(randomIssueIds));
                                // Rounds are numbered in sequence. Example: after rounds 1 and 2,
                                // the new record gets num 3.
                                questionRandomIssue.setNum(maxAnswerNum + 1);
                                questionRandomIssue.setIsFinish(false);
                                // This path stamps the server's current date, not the client's
                                // currentDate.
                                questionRandomIssue.setDisplayDate(DateUtil.parseDate(DateUtil.today()));
                                dao.insert(questionRandomIssue);
                            }
                            issueCnd.andEX("iid", "in", randomIssueIds);
                        }
                    }
                }
            }else{
//                多天模式,每天抽一次题
                List<QuestionRandomIssue> randomIssues = dao.query(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid()).and("userId", "=", ShiroUtil.getUserId()));
                List<String> hasRanDomIssueIds = randomIssues.stream().flatMap(v -> v.getIssueIds().stream()).collect(Collectors.toList());
                // An existing record for currentDate means today's draw has been made, so its ids
                // are reused unchanged.
                QuestionRandomIssue currentDateRandomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid())
                        .and("userId", "=", ShiroUtil.getUserId())
                        .and("displayDate", "=", currentDate));
                if(Lang.isEmpty(currentDateRandomIssue)) {
//                    排除掉已经抽过的题目
                    Sql issueSql = null;
                    // With no earlier draws, the NOT IN clause is omitted.
                    if(Lang.isEmpty(hasRanDomIssueIds)){
                        issueSql = Sqls.queryString(" SELECT iid FROM `question_issue` where iqid = @qid ORDER BY RAND() LIMIT @num");
                    }else{
                        issueSql = Sqls.queryString(" SELECT iid FROM `question_issue` where iqid = @qid and iid not in (@issueIds) ORDER BY RAND() LIMIT @num");
                        issueSql.setParam("issueIds", hasRanDomIssueIds);
                    }
                    issueSql.setParam("num", ranDomSingleIssueNum);
                    issueSql.setParam("qid", id);

                    dao.execute(issueSql);
                    String[] randomIssueIds = (String[]) issueSql.getResult();
                    QuestionRandomIssue questionRandomIssue = new QuestionRandomIssue();
                    questionRandomIssue.setQuestionId(id);
                    questionRandomIssue.setUserId(ShiroUtil.getUserId());
                    questionRandomIssue.setIssueIds(Arrays.asList(randomIssueIds));
                    questionRandomIssue.setNum(null);
                    questionRandomIssue.setIsFinish(false);
                    // Keyed by the client's currentDate, which the lookup above matches on later
                    // calls.
                    questionRandomIssue.setDisplayDate(DateUtil.parseDate(currentDate));
                    dao.insert(questionRandomIssue);
                    issueCnd.and("iid", "in", randomIssueIds);
                }else{
                    issueCnd.and("iid", "in", currentDateRandomIssue.getIssueIds());
                }
            }
        }else if(ctMode == 3){
//            必答常规题模式,每个用户直到答完所有的题才算一次
            Sql issueSql = Sqls.create("SELECT * FROM (\n" +
                    "    SELECT * FROM `question_issue` $condition\n" +
                    ") AS subquery ORDER BY ipxbh ASC;\n");
            Cnd commonIssueCnd = Cnd.NEW();
            commonIssueCnd.and("iqid", "=", id);
            Integer ranDomSum = question.getRanDomSum();
            Integer ranDomSingleIssueNum = question.getRanDomSingleIssueNum();
            // maxAnswer holds the highest round number. needFor decides whether the issue query
            // runs again or the latest round is replayed.
            int maxAnswer = 0;
            boolean needFor = true;
            List<QuestionRandomIssue> randomIssues = dao.query(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid()).and("userId", "=", ShiroUtil.getUserId()));
            if(Lang.isNotEmpty(randomIssues)){
                 maxAnswer = randomIssues.stream().mapToInt(QuestionRandomIssue::getNum).max().orElse(0);
                int finalMaxAnswer = maxAnswer;
                QuestionRandomIssue maxQuestionRandomIssue = randomIssues.stream().filter(randomIssue -> randomIssue.getNum() == finalMaxAnswer).findFirst().orElse(null);
                // A fresh selection runs only while fewer rounds exist than ranDomSum and the
                // latest round is finished. Example with ranDomSum 2: one finished round leads to
                // a new selection, and one unfinished round is replayed. With no records, needFor
                // stays true.
                if(ranDomSum != null && randomIssues.size() < ranDomSum && Lang.isNotEmpty(maxQuestionRandomIssue) && maxQuestionRandomIssue.getIsFinish()){
                    List<String> hasRanDomIssueIds = randomIssues.stream().flatMap(randomIssue -> randomIssue.getIssueIds().stream()).collect(Collectors.toList());
                }else{
                    needFor = false;
                }
            }
            if(ObjectUtil.isAllNotEmpty(ranDomSum, ranDomSingleIssueNum)){
                // When both limits are set, the literal is appended after the WHERE terms, giving
                // for example "iqid = ... and 1=1 order by rand() limit 5", so the inner query
                // returns 5 random issues. The 1=1 lets the ORDER BY follow an AND.
                commonIssueCnd.and(new Static("1=1 order by rand() limit " + ranDomSingleIssueNum));
            }

            if(needFor){
                issueSql.setCondition(commonIssueCnd);
                issueSql.setCallback(Sqls.callback.strList());
                dao.execute(issueSql);
                List<String> randomIssueIds = (List<String>) issueSql.getResult();
                // The ids are shuffled after the ipxbh ordering, so the stored list order is
                // random.
                Collections.shuffle(randomIssueIds);
                QuestionRandomIssue questionRandomIssue = new QuestionRandomIssue();
                questionRandomIssue.setQuestionId(id);
                questionRandomIssue.setUserId(ShiroUtil.getUserId());
                questionRandomIssue.setIssueIds(randomIssueIds);
                questionRandomIssue.setNum(maxAnswer + 1);
                questionRandomIssue.setIsFinish(false);
                // A record is stored only for the first round (maxAnswer 0). For later rounds the
                // new selection is returned without writing a record.
                if(maxAnswer == 0){
                    dao.insert(questionRandomIssue);
                }
                issueCnd.and("iid", "in", randomIssueIds);
            }else{
                int finalMaxAnswer = maxAnswer;
                // Replays every id stored for the highest round number.
                List<String> allIssueIds = randomIssues.stream().filter(randomIssue -> randomIssue.getNum() == finalMaxAnswer).flatMap(randomIssue -> randomIssue.getIssueIds().stream()).collect(Collectors.toList());
                issueCnd.and("iid", "in", allIssueIds);
            }
        }

        // Loads the question's issues filtered by issueCnd, then each issue's "wors" links in
        // ascending wpxbh order.
        questionService.fetchLinks(question, "issues", issueCnd);
        for (Question_issue issue : question.getIssues()) {
            questionService.fetchLinks(issue, "wors", Cnd.NEW().asc("wpxbh"));
        }
        // The shuffle runs after loading, so the same stored set can come back in a different
        // order on each call.
        if(question.getDisruptingOrder()){
//打乱题目顺序
            Collections.shuffle(question.getIssues());
        }
        return Result.success(question);
    }

    @At("/saveAnswer")
    public Object saveAnswer(@Param("replies")Question_reply[] repliesArray, String questionId, Boolean isSave, Integer takeTime){
        // All validation and persistence of the replies happen in the service, and isSave and
        // takeTime are passed through unchanged.
        questionService.saveAnswer(repliesArray,questionId,isSave,takeTime);
        return Result.success();
    }

    @At("/answerInfo/?")
    public Object answerInfo(String id, @Param("currentDate") String currentDate, @Param("randomCount") Integer randomCount){
        // Replies are matched on the principal's "id" property.
        Cnd cnd = Cnd.where("qid", "=", id).and("userId", "=", ShiroUtil.getPrincipalProperty("id"));
        Question question = dao.fetch(Question.class, id);
        // Mode 1 and multi-day mode 2 limit replies to those whose rtime falls on currentDate.
        // Mode 3 and single-day mode 2 return all of the user's replies to this question.
        if(question.getCtMode() == 1){
            cnd.and("DATE(rtime)", "=", currentDate);
        }else if(question.getCtMode() == 2){
            if(!questionService.isSameDay(question.getStartTime(), question.getEndTime())){
                cnd.and("DATE(rtime)", "=", currentDate);
            }
        }else if(question.getCtMode() == 3){
        }
        List<Question_reply> replies = questionService.dao().query(Question_reply.class, cnd);
        return Result.success(replies);
    }

//    重新答题,把本用户的作答记录删除
    @At("/answerAgain")
    public Object answerAgain(String questionId){
        // First collects every issue id of the question, so that only replies to its issues are
        // cleared.
        Sql issueIdsSql = Sqls.create("select iid from question_issue where iqid = @qid").setParam("qid", questionId);
        String[] issueIds = (String[]) Daos.query(dao, issueIdsSql.toString(), Sqls.callback.strs());
        // Deletes the current user's replies, matched by platform uid, for those issues. Score and
        // draw records are left untouched.
        dao.clear(Question_reply.class, Cnd.where("qid", "=", questionId).and("userId", "=", ShiroUtil.getPlatformUid()).and("issueId", "in", issueIds));
        return Result.success();
    }
//    公共类型重新答题
    @At
    public Result answerAgainCommon(String id){
        // Runs the same round selection as mode 3 of questionInfo whatever the question's ctMode,
        // except that a new round is always inserted here. Starting again therefore records round
        // maxAnswer + 1 whenever a fresh selection is made.
        Question question = questionService.fetch(id);
        Cnd issueCnd = Cnd.NEW();
//            必答常规题模式,每个用户直到答完所有的题才算一次
            Sql issueSql = Sqls.create("SELECT * FROM (\n" +
                    "    SELECT * FROM `question_issue` $condition\n" +
                    ") AS subquery ORDER BY ipxbh ASC;\n");
            Cnd commonIssueCnd = Cnd.NEW();
            commonIssueCnd.and("iqid", "=", id);
            Integer ranDomSum = question.getRanDomSum();
            Integer ranDomSingleIssueNum = question.getRanDomSingleIssueNum();
            int maxAnswer = 0;
            boolean needFor = true;
            List<QuestionRandomIssue> randomIssues = dao.query(QuestionRandomIssue.class, Cnd.where("questionId", "=", question.getQid()).and("userId", "=", ShiroUtil.getUserId()));
            if(Lang.isNotEmpty(randomIssues)){
                maxAnswer = randomIssues.stream().mapToInt(QuestionRandomIssue::getNum).max().orElse(0);
                int finalMaxAnswer = maxAnswer;
                QuestionRandomIssue maxQuestionRandomIssue = randomIssues.stream().filter(randomIssue -> randomIssue.getNum() == finalMaxAnswer).findFirst().orElse(null);
                // A new round is selected only while fewer rounds exist than ranDomSum and the
                // latest one is finished. Otherwise the latest round's ids are returned.
                if(ranDomSum != null && randomIssues.size() < ranDomSum && Lang.isNotEmpty(maxQuestionRandomIssue) && maxQuestionRandomIssue.getIsFinish()){
                    List<String> hasRanDomIssueIds = randomIssues.stream().flatMap(randomIssue -> randomIssue.getIssueIds().stream()).collect(Collectors.toList());
                }else{
                    needFor = false;
                }
            }
            if(ObjectUtil.isAllNotEmpty(ranDomSum, ranDomSingleIssueNum)){
                // Same appended random LIMIT as in questionInfo. It applies only when both
                // ranDomSum and ranDomSingleIssueNum are set.
                commonIssueCnd.and(new Static("1=1 order by rand() limit " + ranDomSingleIssueNum));
            }

            if(needFor){
                issueSql.setCondition(commonIssueCnd);
                issueSql.setCallback(Sqls.callback.strList());
                dao.execute(issueSql);
                List<String> randomIssueIds = (List<String>) issueSql.getResult();
                Collections.shuffle(randomIssueIds);
                QuestionRandomIssue questionRandomIssue = new QuestionRandomIssue();
                questionRandomIssue.setQuestionId(id);
                questionRandomIssue.setUserId(ShiroUtil.getUserId());
                questionRandomIssue.setIssueIds(randomIssueIds);
                questionRandomIssue.setNum(maxAnswer + 1);
                questionRandomIssue.setIsFinish(false);
                dao.insert(questionRandomIssue);
                issueCnd.and("iid", "in", randomIssueIds);
            }else{
                int finalMaxAnswer = maxAnswer;
                List<String> allIssueIds = randomIssues.stream().filter(randomIssue -> randomIssue.getNum() == finalMaxAnswer).flatMap(randomIssue -> randomIssue.getIssueIds().stream()).collect(Collectors.toList());
                issueCnd.and("iid", "in", allIssueIds);
            }

        questionService.fetchLinks(question, "issues", issueCnd);
        for (Question_issue issue : question.getIssues()) {
            questionService.fetchLinks(issue, "wors", Cnd.NEW().asc("wpxbh"));
        }
        if(question.getDisruptingOrder()){
//打乱题目顺序
            Collections.shuffle(question.getIssues());
        }
        return Result.success(question);
    }

//    中奖信息
    @At("/winInfo")
    public Object winInfo(String questionId){
        // The LEFT JOIN keeps winner rows whose userId has no user row, and those come back with a
        // null username and id.
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tu.username,\n" +
                        "\tqw.winDate,\n" +
                        "\tu.id\n" +
                        "FROM\n" +
                        "\t`question_winner` qw\n" +
                        "\tLEFT JOIN `user` u ON u.id = qw.userId\n" +
                        "WHERE\n" +
                        "\tqw.questionId = @questionId\n");
        sql.setParam("questionId", questionId);
        List<NutMap> list = questionService.listMap(sql);
        return Result.success(list);
    }

    /**
     * Reports whether the user finished the current set, with a different lookup per mode. Mode 3
     * reads the highest-num record, single-day mode 2 reads the randomCount round (false without
     * randomCount), and mode 1 and multi-day mode 2 read the dated record. Any other mode returns
     * false.
     */
    @At
    public Object checkUserFinishAnswer(String questionId, @Param("currentDate") String currentDate, @Param("randomCount") Integer randomCount){
        Question question = dao.fetch(Question.class, questionId);
        if(question.getCtMode() == 3){
            QuestionRandomIssue randomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).desc("num"));
            return Result.success(randomIssue.getIsFinish());
        }else if(question.getCtMode() == 2){
            DateTime startTime = DateUtil.date(question.getStartTime());
            DateTime endTime = DateUtil.date(question.getEndTime());
            long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
            if(betweenDay == 0){
                if(randomCount != null) {
                    QuestionRandomIssue randomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("num", "=", randomCount));
                    return Result.success(randomIssue.getIsFinish());
                }else{
                    return Result.success(false);
                }
            }else{
                // The record is looked up by the server's today, while the past-date check below
                // uses the client's currentDate.
                QuestionRandomIssue randomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("displayDate", "=", DateUtil.today()));
                // Any currentDate earlier than the server's today is reported as finished, before
                // the record's flag is consulted.
                if(DateUtil.parseDate(currentDate).isBefore(DateUtil.parseDate(DateUtil.today()))){
                    return Result.success(true);
                }
                return Result.success(randomIssue.getIsFinish());
            }
        }else if(question.getCtMode() == 1){
            QuestionRandomIssue randomIssue = dao.fetch(QuestionRandomIssue.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("displayDate", "=", currentDate));
            if(DateUtil.parseDate(currentDate).isBefore(DateUtil.parseDate(DateUtil.today()))){
                return Result.success(true);
            }
            return Result.success(randomIssue.getIsFinish());
        }
        return Result.success(false);
    }

    @At
    public Object checkCanAnswerAgain(String questionId, @Param("currentDate") String currentDate, @Param("randomCount") Integer randomCount){
        Question question = dao.fetch(Question.class, questionId);

        // canRepeatedAnswerNum 0 means no limit. Otherwise the count of QuestionUserScore rows in
        // scope is compared to the limit. Example: with a limit of 2 and one score row, 1 < 2
        // gives true.
        if(question.getCanRepeatedAnswer()){
            if(question.getCanRepeatedAnswerNum() == 0){
                return Result.success(true);
            }
            // Mode 3 counts every score row the user has for this question.
            if(question.getCtMode() == 3){
//                必答类型的话看score表记录
                int count = dao.count(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()));
                return Result.success(count < question.getCanRepeatedAnswerNum());
            }else if(question.getCtMode() == 2) {
                DateTime startTime = DateUtil.date(question.getStartTime());
                DateTime endTime = DateUtil.date(question.getEndTime());
                long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
                // Single-day mode 2 never allows another attempt through this check.
                if(betweenDay == 0){
                    return Result.success(false);
                }else{
                    // Multi-day mode 2 counts only score rows whose answerDate is the server's
                    // today.
                    int count = dao.count(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("answerDate", "=", DateUtil.today()));
                    return Result.success(count < question.getCanRepeatedAnswerNum());
                }
            }else if(question.getCtMode() == 1){
                // Mode 1 counts rows for the client's currentDate. A date earlier than today then
                // returns false whatever the count.
                int count = dao.count(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("answerDate", "=", currentDate));

                if(Lang.isNotEmpty(currentDate) && DateUtil.parseDate(currentDate).isBefore(DateUtil.parseDate(DateUtil.today()))){
                    return Result.success(false);
                }
                return Result.success(count < question.getCanRepeatedAnswerNum());
            }
        }
        return Result.success(false);
    }

    @At
    public Object getScore(String questionId, @Param("currentDate") String currentDate, @Param("randomCount") Integer randomCount){
        Question question = dao.fetch(Question.class, questionId);
        if(question.getCtMode() == 1){
//            抽题模式,获取当天成绩,没有的话就是0
            QuestionUserScore userScore = dao.fetch(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("displayDate","=", currentDate).desc(question.getCalcScoreMode() == 1 ? "score" : "answerNum"));
            return Result.success().addData(Optional.ofNullable(userScore).map(v -> v.getScore()).orElse(0));
        }else if(question.getCtMode() == 2){
//            如果是一天模式就找randomCount的记录,不是一天模式就找当天的记录,没有的话就是0
            DateTime startTime = DateUtil.date(question.getStartTime());
            DateTime endTime = DateUtil.date(question.getEndTime());
            long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
            if(betweenDay == 0L){
                // Single-day mode 2 takes the row whose answerNum equals randomCount.
                QuestionUserScore userScore = dao.fetch(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("answerNum", "=", randomCount).desc("answerNum"));
                return Result.success().addData(Optional.ofNullable(userScore).map(v -> v.getScore()).orElse(0));
            }
            QuestionUserScore userScore = dao.fetch(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).and("displayDate","=", currentDate).desc(question.getCalcScoreMode() == 1 ? "score" : "answerNum"));
            return Result.success().addData(Optional.ofNullable(userScore).map(v -> v.getScore()).orElse(0));
        }else if(question.getCtMode() == 3){
            QuestionUserScore userScore = dao.fetch(QuestionUserScore.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()).desc(question.getCalcScoreMode() == 1 ? "score" : "answerNum"));
            return Result.success().addData(Optional.ofNullable(userScore).map(v -> v.getScore()).orElse(0));
        }
        return Result.success();
    }

    @At
    public Object getUserHasAnswerRandomNum(String questionId){
        Question question = dao.fetch(Question.class, questionId);
        DateTime startTime = DateUtil.date(question.getStartTime());
        DateTime endTime = DateUtil.date(question.getEndTime());
        long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
        // Only single-day mode 2 counts the user's drawn rounds, one QuestionRandomIssue row each.
        // Example: three rows give 3. Every other case returns 0.
        if(question.getCtMode() == 2 && betweenDay == 0){
//            数量限制模式
            int count = dao.count(QuestionRandomIssue.class, Cnd.where("questionId", "=", questionId).and("userId", "=", ShiroUtil.getUserId()));
            return Result.success().addData(count);
        }
        return Result.success().addData(0);
    }

    /**
     * 返回问卷标题
     * @param questionId 问卷id
     * @return 问卷标题
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result questionTitle(String questionId) {
        Question question = dao.fetch(Question.class, questionId);
        return Result.success().addData(question.getQtitle());
    }

    /**
     * 查询当前用户在该问卷的中奖记录
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result surveyInfo(String questionId) {
        // Matched by login name rather than user id. When there is no match, the data is null.
        QuestionWinner winner = dao.fetch(QuestionWinner.class, Cnd.where("questionId", "=", questionId).and("loginName", "=", ShiroUtil.getPlatformLoginname()));
        return Result.success().addData(winner);
    }

    /**
     * 扫码校验中奖记录
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result checkScanResult(String questionId, String id){
        // The scanned id must belong to the given question, so a code from another question's
        // winner is rejected.
        QuestionWinner winner = dao.fetch(QuestionWinner.class, Cnd.where("id", "=", id).and("questionId", "=", questionId));
        if(Lang.isEmpty(winner)){
//            没找到说明不是该问卷的二维码
            return Result.error("请扫描合法的二维码");
        }
        return Result.success(winner);
    }

    /**
     * 中奖信息列表查询
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result winnerList(PageForm pageForm, String questionId){
        // Pages one question's winners. A non-blank keyword matches userName or loginName, as an
        // OR group joined by AND to the questionId filter.
        Sql sql = Sqls.create("select * from question_winner $condition");
        Cnd cnd = Cnd.NEW();
        cnd.and("questionId", "=", questionId);
        if (StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.orLike("userName", pageForm.getSearchKeyword());
            seg.orLike("loginName", pageForm.getSearchKeyword());
            cnd.and(seg);
        }
        // Latest receipt first, then by unionName and unitName.
        cnd.desc("receiveTime");
        cnd.asc("unionName");
        cnd.asc("unitName");
        sql.setCondition(cnd);
        Pagination pagination = questionService.listPageMap(pageForm.getPageNumber(),pageForm.getPageSize()
                ,sql);
        return Result.success(pagination);
    }

    /**
     * 中奖领取统计
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result winnerCount(String questionId){
        // Three counts on the same question. Rows with an isReceive other than 0 or 1 count only
        // toward totalCount.
        int totalCount = dao.count(QuestionWinner.class, Cnd.where("questionId", "=", questionId));

        int pendingCount = dao.count(QuestionWinner.class, Cnd.where("questionId", "=", questionId).and("isReceive", "=", 0));

        int receivedCount = dao.count(QuestionWinner.class, Cnd.where("questionId", "=", questionId).and("isReceive", "=", 1));

        // Map.of builds an immutable map with these three keys.
        Map<String, Integer> result = Map.of(
                "totalCount", totalCount,
                "pendingCount", pendingCount,
                "receivedCount", receivedCount
        );
        return Result.success().addData(result);
    }

    /**
     * 查找抽奖问卷
     */
    @At
    @RequiresAuthentication
    @Ok("json:full")
    public Result listQuestion(){
        // Returns only qid and qtitle of questions with qlx 2 and isRaffle 1, newest qctime first.
        Sql sql = Sqls.create("select qid,qtitle from question where qlx = 2 and isRaffle = 1 ORDER BY qctime desc");
        List<NutMap> list = questionService.listMap(sql);
        return Result.success(list);
    }

    /**
     * 确认领取
     */
    @At
    @RequiresRoles(value = {"A06", "sysadmin"}, logical = Logical.OR)
    @Ok("json:full")
    public Result confirmReceive(String questionId, String id){
        // Sets isReceive to 1 and stamps the current time. Because questionId is also matched, an
        // id belonging to another question updates nothing, and a repeat call overwrites
        // receiveTime.
        dao.update(QuestionWinner.class, Chain.make("isReceive", 1).add("receiveTime", new Date()),
                Cnd.where("id", "=", id).and("questionId", "=", questionId));
        return Result.success();
    }
}
