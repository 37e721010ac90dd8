/*
 * End-to-end tests of the staff quiz endpoints under MANAGE: creating, listing, publishing,
 * editing issues and options, scheduling raffle tasks, and deleting. Most requests expect code 0
 * in the JSON reply. A request that fails inside an action is expected to answer HTTP 500 and
 * leave no partial rows, which shows its writes were rolled back. The helpers read issues, tasks
 * and scheduler state directly through the Dao and Quartz.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.model.Question_wor;
import io.v.nutz.sys.models.Sys_task;

import java.time.Year;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;

class PlatformTest extends TestBase {

    static final String MANAGE = "/platform/question/manage/";

    static String twoIssues(String title) {
        // ctMode 2 with a fixed start and end far apart; Q1 has options A and B and Q2 has C, none
        // of them marked right.
        return """
                {"qtitle":"%s","qlx":2,"ctMode":2,"startTime":1700000000000,"endTime":4100000000000,"issues":[
                {"iname":"Q1","itx":1,"wors":[{"wtxt":"A"},{"wtxt":"B"}]},{"iname":"Q2","itx":1,"wors":[{"wtxt":"C"}]}]}"""
                .formatted(title);
    }

    @Test
    void doAddThenPageDataUpStatusFindBasicInfoAndIssueList() throws Exception {
        // addQuestion is expected to record the signed-in staff login as creator and to number
        // issues from 1 in list order.
        Question q = addQuestion(twoIssues("manage-add"));
        assertEquals("staff1", q.getQcreator());
        assertEquals(List.of(1, 2), q.getIssues().stream().map(Question_issue::getIpxbh).collect(Collectors.toList()));
        assertEquals(List.of("A", "B"), q.getIssues().get(0).getWors().stream().map(Question_wor::getWtxt).collect(Collectors.toList()));

        // The title and current-year filters narrow the list to this one quiz; username is
        // expected to be the creator's display name.
        List<NutMap> rows = staff.json(MANAGE + "pageData", "qtitle", "manage-add", "year", Year.now().toString())
                .getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(1, rows.size());
        assertEquals("Administrator", rows.get(0).getString("username"));

        assertEquals(0, staff.json(MANAGE + "upStatus", "qid", q.getQid(), "flag", "2").getInt("code"));
        assertEquals(2, dao.fetch(Question.class, q.getQid()).getQflag());

        assertEquals("manage-add", staff.json(MANAGE + "findBasicInfo", "qid", q.getQid()).getAs("data", NutMap.class).getString("qtitle"));
        // A blank qid is refused with code 1.
        assertEquals(1, staff.json(MANAGE + "findBasicInfo", "qid", " ").getInt("code"));

        List<NutMap> issues = staff.json(MANAGE + "issueList", "questionId", q.getQid()).getList("data", NutMap.class);
        assertEquals("Q1", issues.get(0).getString("iname"));
        assertEquals("B", issues.get(0).getList("wors", NutMap.class).get(1).getString("wtxt"));

        // Removing Q2's options makes doAdd fail with 500, and the count of 0 shows that Q1 and
        // the header were not left behind.
        assertEquals(500, staff.send(MANAGE + "doAdd", "question", twoIssues("manage-add-part").replace(",\"wors\":[{\"wtxt\":\"C\"}]", "")).statusCode());
        assertEquals(0, dao.count(Question.class, Cnd.where("qtitle", "=", "manage-add-part")));
    }

    @Test
    void doEditKeepsInsertsAndRemovesIssuesOptionsAndTheirReplies() throws Exception {
        Question q = addQuestion(twoIssues("manage-edit"));
        Question_issue q1 = q.getIssues().get(0), q2 = q.getIssues().get(1);
        // Three replies: one on Q2's only option, one on B and one on A.
        reply(q, q2.getIid(), q2.getWors().get(0).getWid());
        reply(q, q1.getIid(), q1.getWors().get(1).getWid());
        reply(q, q1.getIid(), q1.getWors().get(0).getWid());
        // The edit keeps Q1, renamed Q1b, with a new option D placed before the existing A; it
        // drops B and Q2 and adds Q3 at the front.
        String json = """
                {"qid":"%s","qtitle":"manage-edit","qlx":2,"ctMode":2,"startTime":1700000000000,"endTime":4100000000000,"issues":[
                {"iname":"Q3","itx":1,"wors":[{"wtxt":"E"}]},
                {"iid":"%s","iname":"Q1b","itx":1,"wors":[{"wtxt":"D"},{"wid":"%s","wtxt":"A"}]}]}"""
                .formatted(q.getQid(), q1.getIid(), q1.getWors().get(0).getWid());
        assertEquals(0, staff.json(MANAGE + "doEdit", "question", json).getInt("code"));
        // Order follows the submitted list, so Q3 now comes before Q1b.
        assertIssues(q.getQid(), "Q3[E] Q1b[D, A]");
        // Only the reply on A remains; the replies on the removed issue and on the removed option
        // are expected to be deleted.
        assertEquals(1, dao.count(Question_reply.class, Cnd.where("qid", "=", q.getQid())));
    }

    @Test
    void modifyIssuesKeepsInsertsAndRemoves() throws Exception {
        Question q = addQuestion(twoIssues("manage-issues"));
        Question_issue q2 = q.getIssues().get(1);
        // Keeps Q2 as Q2b with its existing C plus a new F, adds multi-choice Q4, and leaves out
        // Q1.
        String issues = """
                [{"iid":"%s","iname":"Q2b","itx":1,"wors":[{"wid":"%s","wtxt":"C"},{"wtxt":"F"}]},{"iname":"Q4","itx":2,"wors":[{"wtxt":"G"}]}]"""
                .formatted(q2.getIid(), q2.getWors().get(0).getWid());
        assertEquals(0, staff.json(MANAGE + "modifyIssues", "issues", issues, "questionId", q.getQid()).getInt("code"));
        assertIssues(q.getQid(), "Q2b[C, F] Q4[G]");

        // The second request renames Q2b to Q2c and strips Q4's options; the 500 and the unchanged
        // names show none of it was kept.
        String withoutOptions = issues.replace("Q2b", "Q2c").replace(",\"wors\":[{\"wtxt\":\"G\"}]", "");
        assertEquals(500, staff.send(MANAGE + "modifyIssues", "issues", withoutOptions, "questionId", q.getQid()).statusCode());
        assertIssues(q.getQid(), "Q2b[C, F] Q4[G]");
    }

    @Test
    void modifyBasicInfoSchedulesReplacesAndRemovesRaffleTasks() throws Exception {
        // Example: raffleTime 2090-01-01 10:00:00 is expected to become the Quartz cron 00 00 10
        // 01 01 ? 2090, read as seconds, minutes, hours, day, month, ? for the weekday, then the
        // year.
        String rules = "[{\"raffleTime\":\"2090-01-01 10:00:00\",\"winnerNum\":2},{\"raffleTime\":\"2091-01-01 10:00:00\",\"winnerNum\":1}]";
        String json = "{\"qtitle\":\"manage-raffle\",\"qlx\":2,\"ctMode\":3,\"startTime\":1700000000000,\"endTime\":4100000000000,\"isRaffle\":true,\"raffleRule\":" + rules + "}";
        assertEquals(0, staff.json(MANAGE + "modifyBasicInfo", "question", json).getInt("code"));
        String qid = dao.fetch(Question.class, Cnd.where("qtitle", "=", "manage-raffle")).getQid();
        // tasks sorts by cron text, so the rule for 2090 comes first.
        List<Sys_task> first = tasks(qid);
        assertEquals(2, first.size());
        assertEquals("io.v.nutz.task.job.question.QuestionRaffleJob", first.get(0).getJobClass());
        assertEquals("00 00 10 01 01 ? 2090", first.get(0).getCron());
        assertEquals(2, Json.fromJson(NutMap.class, first.get(0).getData()).getInt("winnerNum"));

        // Adding the qid turns the same body into an update of the saved quiz.
        String again = json.replace("{\"qtitle\"", "{\"qid\":\"" + qid + "\",\"qtitle\"");
        assertEquals(0, staff.json(MANAGE + "modifyBasicInfo", "question", again).getInt("code"));
        List<Sys_task> second = tasks(qid);
        assertEquals(2, second.size());
        // Tasks are replaced rather than updated: they get new ids, and the old job is gone from
        // the scheduler.
        assertNotEquals(first.get(0).getId(), second.get(0).getId());
        assertFalse(scheduled(first.get(0)));

        // A raffle time in the past is refused with code 1.
        assertEquals(1, staff.json(MANAGE + "modifyBasicInfo", "question", again.replace("2090-", "2001-")).getInt("code"));

        // Turning isRaffle off removes every task and unschedules both jobs.
        assertEquals(0, staff.json(MANAGE + "modifyBasicInfo", "question", again.replace("\"isRaffle\":true", "\"isRaffle\":false")).getInt("code"));
        assertEquals(0, tasks(qid).size());
        assertFalse(scheduled(second.get(0)) || scheduled(second.get(1)));
    }

    @Test
    void deleteQuestionLeavesNoRowsAndNoScheduledJob() throws Exception {
        Question q = addQuestion(twoIssues("manage-delete"));
        reply(q, q.getIssues().get(0).getIid(), q.getIssues().get(0).getWors().get(0).getWid());
        // A single raffle rule, so exactly one task is created.
        String json = "{\"qid\":\"" + q.getQid() + "\",\"qlx\":2,\"startTime\":1700000000000,\"endTime\":4100000000000,\"isRaffle\":true,\"raffleRule\":[{\"raffleTime\":\"2090-01-01 10:00:00\",\"winnerNum\":1}]}";
        assertEquals(0, staff.json(MANAGE + "modifyBasicInfo", "question", json).getInt("code"));
        Sys_task task = tasks(q.getQid()).get(0);
        assertTrue(scheduled(task));

        // Deleting is expected to remove the quiz, its issues, options, replies and tasks, and to
        // unschedule the job.
        assertEquals(0, staff.json(MANAGE + "deleteQuestion", "qid", q.getQid()).getInt("code"));
        assertEquals(null, dao.fetch(Question.class, q.getQid()));
        assertEquals(0, dao.count(Question_issue.class, Cnd.where("iqid", "=", q.getQid())));
        assertEquals(0, dao.count(Question_wor.class, Cnd.where("wiid", "in", q.getIssues().stream().map(Question_issue::getIid).toArray())));
        assertEquals(0, dao.count(Question_reply.class, Cnd.where("qid", "=", q.getQid())));
        assertEquals(0, tasks(q.getQid()).size());
        assertFalse(scheduled(task));
    }

    /**
     * Inserts a reply row directly, with no user or time, so that edits and deletes have a reply
     * to keep or remove.
     */
    static void reply(Question q, String issueId, String wid) {
        Question_reply reply = new Question_reply();
        reply.setQid(q.getQid());
        reply.setIssueId(issueId);
        reply.setRwid(wid);
        dao.insert(reply);
    }

    /**
     * Example: Q3 with option E and Q1b with options D then A yield "Q3[E] Q1b[D, A]", because a
     * List's toString wraps the option texts in brackets.
     */
    static void assertIssues(String qid, String expected) {
        List<Question_issue> issues = dao.query(Question_issue.class, Cnd.where("iqid", "=", qid).asc("ipxbh"));
        dao.fetchLinks(issues, "wors", Cnd.orderBy().asc("wpxbh"));
        assertEquals(expected, issues.stream().map(i -> i.getIname() + i.getWors().stream().map(Question_wor::getWtxt).collect(Collectors.toList()))
                .collect(Collectors.joining(" ")));
    }

    /**
     * Finds the tasks whose JSON data contains the quiz id, ordered by cron text.
     */
    static List<Sys_task> tasks(String qid) {
        return dao.query(Sys_task.class, Cnd.where("data", "like", "%" + qid + "%").asc("cron"));
    }

    /**
     * The job key uses the task id as both its name and its group.
     */
    static boolean scheduled(Sys_task task) throws Exception {
        return AppContext.getDefault().getIoc().get(Scheduler.class).checkExists(JobKey.jobKey(task.getId(), task.getId()));
    }
}
