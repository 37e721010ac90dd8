/*
 * Serves the admin poll-analysis page and its JSON and spreadsheet endpoints, all gated by the
 * same permission. pageData lists poll-type questions, getReplyData builds per-issue vote
 * statistics for one question, tkData pages through the replies given to a single option, and
 * doExport streams an Excel summary of option vote counts. The services share no state; every
 * request builds its own conditions or raw SQL and maps rows either to models or to the nested
 * ExportEntity.
 */
package io.v.nutz.question.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.annotation.Excel;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.wizzer.framework.base.Result;

import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.service.QuestionIssueService;
import io.v.nutz.question.service.QuestionReplyService;
import io.v.nutz.question.service.QuestionService;
import io.v.nutz.question.service.QuestionWorService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/question/pollAnalysis")
@Ok("json:full")
@IocBean
public class QuestionPollAnalysisController {
    @Inject
    private QuestionService questionService;
    @Inject
    private QuestionIssueService questionIssueService;
    @Inject
    private QuestionWorService questionWorService;
    @Inject
    private QuestionReplyService questionReplyService;



    @At("")
    @Ok("beetl:/platform/question/pollAnalysis.html")
    @RequiresPermissions("question.pollAnalysis")
    public void index() {
    }
    /**
     * Returns one page of replies whose rwid is the given option id, newest rtime first; when
     * searchKeyword is blank no rval filter is added, and any exception yields a bare error
     * result.
     */
    @At
    @RequiresPermissions("question.pollAnalysis")
    public Object tkData(@Param("wid") String wid,@Param("searchKeyword") String searchKeyword,@Param("pageNumber") int pageNumber, @Param("pageSize") int pageSize) {
        try {
            Cnd cnd = Cnd.NEW();
            cnd.and("rwid", "=", wid);
            if (Strings.isNotBlank(searchKeyword)) {
                cnd.where().andLike("rval", searchKeyword);
            }
            cnd.desc("rtime");
            return Result.success().addData(questionReplyService.listPage(pageNumber, pageSize, cnd));
        } catch (Exception e) {
            return Result.error();
        }
    }


    @At
    @RequiresPermissions("question.pollAnalysis")
    public Object pageData(@Param("qtitle") String qtitle, @Param("year")Integer year, PageForm pageForm) {
        // The $condition placeholder in the SQL is replaced by the Cnd built below, so the WHERE,
        // LIKE and ORDER BY clauses come from it.
        try {
            Sql sql = Sqls.create("SELECT q.*,u.`username` FROM question q LEFT JOIN sys_user u ON q.`qcreator`=u.`id` $condition");
            Cnd cnd = Cnd.NEW();
            cnd.andEX("qlx", "=", 1);
            if (Strings.isNotBlank(qtitle))
                cnd.where().andLike("qtitle", qtitle);

            // andEX skips the clause when year is null, so omitting year lists all years; only
            // questions with qlx equal to 1 are ever listed.
            cnd.andEX("YEAR(qctime)","=",year);
            cnd.desc("qctime");
            sql.setCondition(cnd);
            return Result.success(questionService.list(pageForm, sql));
        } catch (Exception e) {
            return Result.error(e.getMessage());
        }
    }

    @At
    @RequiresPermissions("question.pollAnalysis")
    public Object getReplyData(String qid) {
        // Builds a map holding "q" (the question with its issues and options in display order)
        // plus one entry per issue id, each holding per-option reply counts and the num, yxs and
        // zs totals.
        try {
            Map result = new HashMap();
            Question question = questionService.fetch(qid);
            question.setIssues(questionIssueService.query(Cnd.where("iqid","=",qid).asc("ipxbh")));
            for (Question_issue issue:question.getIssues()){
                issue.setWors(questionWorService.query(Cnd.where("wiid","=",issue.getIid()).asc("wpxbh")));
            }
            result.put("q",question);

            // Issues are fetched again here without ordering; they only drive the statistics, so
            // their order does not matter.
            List<Question_issue> issues = questionIssueService.query(Cnd.where("iqid", "=", qid));
            for (Question_issue issue:issues){
                //有效人数
                Sql yxsSql = Sqls.create("SELECT COUNT(DISTINCT reply.`ridentity`) FROM question_reply reply WHERE reply.`rwid`\n" +
                        " IN (SELECT wor.`wid` FROM question_wor wor WHERE wor.`wiid` = @iid)").setParam("iid", issue.getIid());
                //总人数
                Sql zsSql = Sqls.create("SELECT COUNT(1) FROM question_reply reply WHERE reply.`rwid`\n" +
                        " IN (SELECT wor.`wid` FROM question_wor wor WHERE wor.`wiid` = @iid)").setParam("iid", issue.getIid());

                // yxs counts distinct ridentity values across all options of the issue, while zs
                // counts every reply row; for example, replies A→w1, B→w1, A→w2 give yxs 2 and zs
                // 3.
                int yxs = questionWorService.count(yxsSql);
                int zs = questionWorService.count(zsSql);
                Map issueCounts = new HashMap();
                Sql sql = Sqls.create("SELECT reply.`rwid`,COUNT(1) c FROM question_reply reply \n" +
                        " WHERE reply.`rwid` IN (SELECT wor.`wid` FROM question_wor wor WHERE wor.`wiid` = @iid)\n" +
                        " GROUP BY reply.`rwid`").setParam("iid",issue.getIid());
                // Each row gives an option id and its reply count, stored under that id; options
                // with no replies get no entry, so the page must treat a missing key as zero.
                List<Record> list = questionReplyService.list(sql);
                for (Record record:list){
                    issueCounts.put(record.getString("rwid"),record.getInt("c"));
                }
                // num is the distinct userId count for the whole question, so it is the same for
                // every issue even though it is re-queried inside the loop.
                Sql sumSql = Sqls.create("SELECT COUNT(DISTINCT reply.userId) FROM question_reply reply WHERE reply.qid = @qid\n")
                        .setParam("qid",qid);
                issueCounts.put("num",questionReplyService.count(sumSql));
                issueCounts.put("yxs",yxs);
                issueCounts.put("zs",zs);
                result.put(issue.getIid(),issueCounts);
            }

            return Result.success().addData(result);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }

    }

    @At
    @Ok("void")
    @RequiresPermissions("question.pollAnalysis")
    public void doExport(@Param("questionId") String questionId, HttpServletResponse response){
        // One row per option of issues with itx equal to 1, in issue then option order; votersNum
        // counts distinct users who chose the option, and voterScale is that over num as a
        // two-decimal percent, e.g. 3 of 8 gives "37.50%".
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tqu.qtitle,\n" +
                    "\tissue.ipxbh,\n" +
                    "\tissue.iname,\n" +
                    "\twor.wtxt,\n" +
                    "\twor.wsm ,\n" +
                    "\t(SELECT COUNT(DISTINCT reply.userId) FROM question_reply reply WHERE reply.qid = qu.qid) num,\n" +
                    "\t(SELECT COUNT(DISTINCT reply.userId) FROM question_reply reply WHERE reply.qid = qu.qid AND reply.rwid = wor.wid) votersNum,\n" +
                    "\tCONCAT(convert((((SELECT COUNT(DISTINCT reply.userId) FROM question_reply reply WHERE reply.qid = qu.qid AND reply.rwid = wor.wid)/(SELECT COUNT(DISTINCT reply.userId) FROM question_reply reply WHERE reply.qid = qu.qid)) * 100),decimal(18,2)),'%') voterScale\n" +
                    "FROM\n" +
                    "\tquestion_wor wor\n" +
                    "\tLEFT JOIN question_issue issue ON issue.iid = wor.wiid\n" +
                    "\tLEFT JOIN question qu ON qu.qid = issue.iqid\n" +
                    "WHERE\n" +
                    "\tqu.qid = @questionId\n" +
                    "\tAND issue.itx = 1\n" +
                    "ORDER BY\n" +
                    "\tissue.ipxbh,wor.wpxbh\n").setParam("questionId",questionId);
            List<ExportEntity> exportList = questionService.listEntity(sql, ExportEntity.class);
            // Index is 1-based for the sequence column, and iname has its HTML converted to plain
            // text before it lands in a cell.
            for (int i = 0; i < exportList.size(); i++) {
                exportList.get(i).setIndex(i + 1);
                exportList.get(i).setIname(Html2Text.toPlainText(exportList.get(i).getIname()));
            }
            // Title and participant count repeat on every row, so the first row supplies them;
            // with no rows both are empty strings.
            String fileName = exportList.isEmpty() ? "" : exportList.get(0).getQtitle();
            String num = exportList.isEmpty() ? "" : exportList.get(0).getNum();
            response.setContentType("application/octet-stream");
            // Re-reading the UTF-8 bytes as ISO-8859-1 puts the raw UTF-8 bytes of the Chinese
            // file name into the header, which only carries single-byte characters.
            response.setHeader("Content-Disposition", "attachment;filename=" + new String((fileName + "汇总.xls").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
            try (Workbook workbook = ExcelExportUtil.exportExcel(new ExportParams(fileName + "（参加问卷的人数："+num+"人）", fileName), ExportEntity.class, exportList)) {
                workbook.write(response.getOutputStream());
            }
        }catch (Exception e){
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    @Data
    public static class ExportEntity {
        @Excel(name = "序号")
        private Integer index;

        @Excel(name = "商品类别", width = 40)
        private String iname;

        @Excel(name = "商品名称", width = 40)
        private String wtxt;

        @Excel(name = "规格说明", width = 60)
        private String wsm;

        @Excel(name = "投票人数", width = 20)
        private String votersNum;

        @Excel(name = "投票比例", width = 20)
        private String voterScale;

        private String num;
        private String qtitle;
    }

}
