/*
 * Serves the admin pages and JSON endpoints under /platform/question/manage that list, create,
 * edit and delete questionnaires (Question), their Question_issue children, each issue's
 * Question_wor records and the Question_reply rows tied to them. Edits reconcile the submitted
 * children against the stored ones: each submitted record is upserted with a renumbered order,
 * then stored issues, wors and replies whose ids are absent from the submission are cleared. After
 * doEdit or modifyBasicInfo saves a questionnaire, raffleTask drops every Sys_task whose data text
 * contains the questionnaire id. If raffling is on, it then registers one scheduled task per
 * raffle rule in both the task table and the task platform. Every route needs the question.mange
 * permission and answers JSON, except index, which renders a Beetl page.
 */
package io.v.nutz.question.controller;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.model.Question_wor;
import io.v.nutz.question.service.QuestionIssueService;
import io.v.nutz.question.service.QuestionReplyService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.question.service.QuestionWorService;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;
import io.v.nutz.task.services.TaskPlatformService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@At("/platform/question/manage")
@Ok("json:full")
@IocBean
public class QuestionMangeController {

    @Inject
    private QuestionService questionService;

    /**
     * Used directly for the upsert and clear steps of the reconciliation and for Sys_task lookups,
     * alongside the entity services.
     */
    @Inject
    private Dao dao;

    /**
     * Read only for question.imgDir, the directory that bounds image deletion in deleteQuestion.
     */
    @Inject
    private PropertiesProxy conf;

    @Inject
    private QuestionWorService questionWorService;

    @Inject
    private QuestionIssueService questionIssueService;

    @Inject
    private QuestionReplyService questionReplyService;

    @Inject
    private SysTaskService sysTaskService;

    @Inject
    private TaskPlatformService taskPlatformService;

    @At("")
    @Ok("beetl:/platform/question/question.html")
    @RequiresPermissions("question.mange")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object pageData(PageForm pageForm, @Param("qtitle") String qtitle, @Param("year") Integer year) {
        try {

            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(qtitle)) {
                cnd.where().andLike("qtitle", qtitle);
            }
            cnd.andEX("YEAR(qctime)", "=", year);
            cnd.desc("qctime");

            // $condition is replaced by the Cnd set on the next line, so the title, year and
            // ordering apply to the joined query; the LEFT JOIN adds the creator's username and
            // keeps rows whose creator has no user record.
            Sql sql = Sqls.create("SELECT q.*,u.`username` FROM question q LEFT JOIN sys_user u ON q.`qcreator`=u.`id` $condition");
            sql.setCondition(cnd);

            return Result.success().addData(questionService.listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object upStatus(String qid, Integer flag) {
        try {

            dao.update(Question.class, Chain.make("qflag", flag), Cnd.where("qid", "=", qid));

            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At
    @POST
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object doAdd(@Param("question") Question question) {
        try {

            // New questionnaires start with qflag 1, stamped with the current time and the
            // logged-in user's id as creator.
            question.setQflag(1);
            question.setQctime(DateUtil.now());
            //当前创建人
            question.setQcreator(ShiroUtil.getPrincipalProperty("id").toString());
            // 连续答题是否开启重复作答
            if (question.getQlx() == 2) {
                DateTime startTime = DateUtil.date(question.getStartTime());
                DateTime endTime = DateUtil.date(question.getEndTime());
                // With reset true both times are cut to the start of their day, so whole calendar
                // days are counted: 10:00 to 23:00 on one day gives 0, and 23:00 to 01:00 the next
                // day gives 1.
                long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
                //如果天数小于1 则将其设置为不可重复作答，并且不设置重复作答次数
                if (betweenDay < 1) {
                    question.setCanRepeatedAnswer(false);
                    question.setCanRepeatedAnswerNum(null);
                }
            }

            // The qid of the inserted row becomes the iqid of every issue below.
            Question insert = questionService.insert(question);

            int i = 1;
            for (Question_issue issue : question.getIssues()) {
                // A client-supplied iid is kept; a blank one gets a random UU32.
                issue.setIid(Strings.isNotBlank(issue.getIid()) ? issue.getIid() : R.UU32());
                issue.setIqid(insert.getQid());
                // 顺序答题则设置题目的排序号
                if (question.getCtMode() == 2) {
                    // i counts submission order from 1; in other ctMode values ipxbh keeps
                    // whatever the client sent.
                    issue.setIpxbh(i);
                }
                Question_issue issueInsert = questionIssueService.insert(issue);
                int j = 1;
                for (Question_wor wor : issue.getWors()) {
                    // Wors always get fresh ids and a 1-based position within their issue,
                    // ignoring any submitted wid.
                    wor.setWid(R.UU32());
                    wor.setWiid(issueInsert.getIid());
                    wor.setWpxbh(j);
                    questionWorService.insert(wor);
                    j++;
                }
                i++;
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing rather than returning an error result lets the exception leave the
            // method, so the surrounding transaction does not commit partial inserts.
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @POST
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("question.mange")
    public Object doEdit(@Param("question") Question question) {

        // 连续答题是否开启重复作答
        if (question.getQlx() == 2) {
            DateTime startTime = DateUtil.date(question.getStartTime());
            DateTime endTime = DateUtil.date(question.getEndTime());
            long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
            //如果天数小于1 则将其设置为不可重复作答，并且不设置重复作答次数
            if (betweenDay < 1) {
                question.setCanRepeatedAnswer(false);
                question.setCanRepeatedAnswerNum(null);
            }
        }

        // The whole submitted questionnaire is written, then its issue tree is reconciled against
        // what is stored.
        questionService.update(question);

        // Snapshot of the stored issues and their wors, taken before the upserts below change
        // them; it is the baseline for deciding what to delete.
        List<Question_issue> oldIssues = dao.query(Question_issue.class, Cnd.where("iqid", "=", question.getQid()));
        dao.fetchLinks(oldIssues, "wors");
        // 获取新的问题对象集合
        List<Question_issue> issues = question.getIssues();

        // Update or insert issues and wors
        for (int i = 0; i < issues.size(); i++) {
            Question_issue issue = issues.get(i);
            issue.setIqid(question.getQid());
            if (question.getCtMode() == 2) {
                issue.setIpxbh(i + 1); // Update sequence based on index
            }
            // Inserts or updates each issue by primary key, so both kept and new issues go through
            // the same call.
            dao.insertOrUpdate(issue);

            List<Question_wor> wors = issue.getWors();
            for (int j = 0; j < wors.size(); j++) {
                Question_wor wor = wors.get(j);
                // Wors point at the issue's iid and are renumbered 1..n in submission order before
                // being upserted as one batch.
                wor.setWiid(issue.getIid());
                wor.setWpxbh(j + 1); // Update sequence based on index
            }
            dao.insertOrUpdate(wors);
        }

        // Collect new issue IDs
        List<String> newIssueIds = issues.stream().map(v -> v.getIid()).collect(Collectors.toList());
        // Filter out issues to be deleted
        List<Question_issue> deleteIssues = oldIssues.stream().filter(v -> !newIssueIds.contains(v.getIid())).collect(Collectors.toList());
        // Example: stored issues A, B, C and submitted A, C, D give deleteIssueIds [B]; B's row,
        // its wors and replies whose issueId is B are cleared.
        List<String> deleteIssueIds = deleteIssues.stream().map(d -> d.getIid()).collect(Collectors.toList());

        //删除相关题目的回答
        dao.clear(Question_issue.class, Cnd.where("iid", "in", deleteIssueIds));
        dao.clear(Question_wor.class, Cnd.where("wiid", "in", deleteIssueIds));
        dao.clear(Question_reply.class, Cnd.where("issueId", "in", deleteIssueIds));

        // Delete wors removed from the remaining issues
        for (Question_issue oldIssue : oldIssues) {
            // Only issues still present need a wor-level diff; removed issues already lost all
            // their wors above.
            if (newIssueIds.contains(oldIssue.getIid())) {
                List<String> oldWorIds = oldIssue.getWors().stream().map(v -> v.getWid()).collect(Collectors.toList());
                List<String> newWorIds = issues.stream().filter(v -> v.getIid().equals(oldIssue.getIid())).findFirst().map(v -> v.getWors().stream().map(x -> x.getWid()).collect(Collectors.toList())).orElse(new ArrayList<>());
                // Example: stored wors w1, w2, w3 and submitted w1, w3 give [w2]; w2 and replies
                // whose rwid is w2 are cleared.
                List<String> deleteWorIds = oldWorIds.stream().filter(v -> !newWorIds.contains(v)).collect(Collectors.toList());
                dao.clear(Question_wor.class, Cnd.where("wid", "in", deleteWorIds));

                //删除相关wor的回答
                dao.clear(Question_reply.class, Cnd.where("rwid", "in", deleteWorIds));
            }
        }


        //更新问卷相关任务信息
        raffleTask(question.getQid());


        return Result.success();
    }

    /**
     * 删除问卷
     */
    @At
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object deleteQuestion(String qid) {
        try {

            List<Question_issue> issues = questionIssueService.query(Cnd.where("iqid", "=", qid));

            for (Question_issue issue : issues) {
                List<Question_wor> wors = questionWorService.query(Cnd.where("wiid", "=", issue.getIid()));
                for (Question_wor wor : wors) {
                    if (Strings.isNotBlank(wor.getWimg())) {
                        File file = new File(wor.getWimg());
                        // A file is removed only when its canonical path lies under the canonical
                        // question.imgDir, so a stored path that resolves elsewhere (for example
                        // through ../) is left on disk.
                        if (file.exists() && file.isFile() && file.getCanonicalFile().toPath().startsWith(new File(conf.get("question.imgDir")).getCanonicalFile().toPath())) {
                            file.delete();
                        }
                    }
                }
                questionWorService.clear(Cnd.where("wiid", "=", issue.getIid()));
            }

            questionIssueService.clear(Cnd.where("iqid", "=", qid));
            questionReplyService.clear(Cnd.where("qid", "=", qid));
            questionService.delete(qid);

            //删除定时任务
            deleteRaffleTasks(qid);


            return Result.success();
        } catch (Exception e) {
            // Wrapping and rethrowing makes the transaction not commit, so files already deleted
            // stay gone while database rows remain.
            throw Lang.wrapThrow(e);

        }
    }

    @At("/findBasicInfo")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object findBasicInfo(String qid) {
        try {
            // A blank qid raises an exception that the catch turns into an error result with its
            // message.
            Assert.notBlank(qid);
            Question question = questionService.fetch(qid);
            return Result.success(question);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At("/modifyBasicInfo")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object modifyBasicInfo(@Param("question") Question question) {
        try {
            Assert.notNull(question);

            // 连续答题是否开启重复作答
            if (question.getQlx() == 2) {
                DateTime startTime = DateUtil.date(question.getStartTime());
                DateTime endTime = DateUtil.date(question.getEndTime());
                long betweenDay = DateUtil.betweenDay(startTime, endTime, true);
                //如果天数小于1 则将其设置为不可重复作答，并且不设置重复作答次数
                if (betweenDay < 1) {
                    question.setCanRepeatedAnswer(false);
                    question.setCanRepeatedAnswerNum(null);
                }
            }

            // A non-blank qid updates only the non-null fields of the submitted object; otherwise
            // a new row is inserted with today's date, the current user as creator and qflag 1.
            if (StrUtil.isNotBlank(question.getQid())) {
                dao.updateIgnoreNull(question);
            } else {
                question.setQctime(DateUtil.today());
                question.setQcreator(ShiroUtil.getUserId());
                question.setQflag(1);
                dao.insert(question);
            }

            //更新问卷相关抽奖任务信息
            raffleTask(question.getQid());

            return Result.success();
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At("/issueList")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object issueList(String questionId) {
        try {
            // Issues come back ordered by displayDate, then ipxbh, each with its wors loaded in
            // wpxbh order.
            List<Question_issue> issues = dao.query(Question_issue.class, Cnd.where("iqid", "=", questionId)
                    .asc("displayDate").asc("ipxbh"));
            dao.fetchLinks(issues, "wors", Cnd.NEW().asc("wpxbh"));
            return Result.success(issues);
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At("/modifyIssues")
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("question.mange")
    @ViReturn
    public Object modifyIssues(@Param("issues") Question_issue[] issues, @Param("questionId") String questionId) {
        try {
            // A null array or blank questionId throws here, and the catch rethrows it wrapped,
            // ending the transaction without a commit.
            Assert.notNull(issues);
            Assert.notBlank(questionId);
            Question question = dao.fetch(Question.class, questionId);

            // Stored state is read before any upsert so that removed issues and wors can be told
            // apart from submitted ones.
            List<Question_issue> oldIssues = dao.query(Question_issue.class, Cnd.where("iqid", "=", questionId));
            dao.fetchLinks(oldIssues, "wors");

            // 获取新的问题对象集合
            List<Question_issue> issueList = Arrays.asList(issues);

            // Update or insert issues and wors
            for (int i = 0; i < issueList.size(); i++) {
                Question_issue issue = issueList.get(i);
                issue.setIqid(questionId);
                issue.setIpxbh(i + 1); // Update sequence based on index
                // Each issue row is written before its wors are assigned its iid as wiid.
                dao.insertOrUpdate(issue);

                List<Question_wor> wors = issue.getWors();
                for (int j = 0; j < wors.size(); j++) {
                    Question_wor wor = wors.get(j);
                    wor.setWiid(issue.getIid());
                    wor.setWpxbh(j + 1); // Update sequence based on index
                }
                dao.insertOrUpdate(wors);
            }

            // Collect new issue IDs
            List<String> newIssueIds = issueList.stream().map(v -> v.getIid()).collect(Collectors.toList());
            // Filter out issues to be deleted
            List<Question_issue> deleteIssues = oldIssues.stream().filter(v -> !newIssueIds.contains(v.getIid()))
                    .collect(Collectors.toList());
            // Delete issues
            List<String> deleteIssueIds = deleteIssues.stream().map(d -> d.getIid()).collect(Collectors.toList());
            // Removed issues are cleared together with their wors and with replies whose issueId
            // matches.
            dao.clear(Question_issue.class, Cnd.where("iid", "in", deleteIssueIds));
            dao.clear(Question_wor.class, Cnd.where("wiid", "in", deleteIssueIds));
            //删除相关题目的回答
            dao.clear(Question_reply.class, Cnd.where("issueId", "in", deleteIssueIds));

            // Delete wors removed from the remaining issues
            for (Question_issue oldIssue : oldIssues) {
                if (newIssueIds.contains(oldIssue.getIid())) {
                    List<String> oldWorIds = oldIssue.getWors().stream().map(v -> v.getWid())
                            .collect(Collectors.toList());
                    List<String> newWorIds = issueList.stream().filter(v -> v.getIid().equals(oldIssue.getIid()))
                            .findFirst()
                            .map(v -> v.getWors().stream().map(x -> x.getWid()).collect(Collectors.toList()))
                            .orElse(new ArrayList<>());
                    List<String> deleteWorIds = oldWorIds.stream().filter(v -> !newWorIds.contains(v))
                            .collect(Collectors.toList());
                    // Within each kept issue, wors that were stored but not resubmitted are
                    // cleared along with replies whose rwid matches.
                    dao.clear(Question_wor.class, Cnd.where("wid", "in", deleteWorIds));

                    //删除相关wor的回答
                    dao.clear(Question_reply.class, Cnd.where("rwid", "in", deleteWorIds));
                }
            }


            return Result.success();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }


    /**
     * 更新抽奖任务
     *
     * @param questionId 问卷id
     */
    private void raffleTask(String questionId) {
        //删除旧定时任务
        deleteRaffleTasks(questionId);
        // Stored on each task as its job class; the task platform uses it to run the raffle when
        // the cron fires.
        String jobClass = "io.v.nutz.task.job.question.QuestionRaffleJob";

        Question question = dao.fetch(Question.class, questionId);
        // Old tasks are already gone at this point, so a null or false isRaffle leaves the
        // questionnaire with no raffle tasks.
        if (question.getIsRaffle() == null || !question.getIsRaffle()) {
            return;
        }

        // Turns a raffle time into a one-shot Quartz-style expression: a rule at 14:05:30 yields
        // one beginning "30 05 14", followed by day, month, "?" and the year, so it matches a
        // single moment.
        String dateFormat = "ss mm HH dd MM ? yyyy";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        List<Question.RaffleRule> raffleRules = question.getRaffleRule();
        for (Question.RaffleRule raffleRule : raffleRules) {
            Date raffleTime = raffleRule.getRaffleTime();
            String formatTimeStr = sdf.format(raffleTime);
            // The rule plus questionId is serialised as the task data; that questionId text is
            // what deleteRaffleTasks later matches on.
            NutMap raffleRuleMap = Lang.obj2nutmap(raffleRule);
            raffleRuleMap.put("questionId", questionId);

            String cronData = Json.toJson(raffleRuleMap);


            Sys_task task = new Sys_task();
            // HTML tags are stripped from the title so the task name is plain text.
            task.setName(HtmlUtil.cleanHtmlTag(question.getQtitle()) +"问卷调查抽奖任务");
            task.setJobClass(jobClass);
            task.setNote("问卷调查抽奖任务");
            task.setCron(formatTimeStr);
            task.setData(cronData);
            task.setDisabled(false);
            // The insert assigns the task id, which is then passed to the platform as both of its
            // first two arguments.
            this.sysTaskService.insert(task);
            taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(),
                    task.getNote(), task.getData());

        }


    }


    /**
     * 删除问卷的抽奖任务: 任务数据中带有问卷id
     *
     * @param questionId 问卷id
     */
    private void deleteRaffleTasks(String questionId) {
        // Substring match on the JSON data, so any task whose data text contains the questionnaire
        // id is selected.
        List<Sys_task> oldTasks = dao.query(Sys_task.class, Cnd.where("data", "like", "%" + questionId + "%"));
        for (Sys_task task : oldTasks) {
            // Each task is unscheduled from the platform first and then removed from the table.
            taskPlatformService.delete(task.getId(), task.getId());
            sysTaskService.delete(task.getId());
        }
    }
}
