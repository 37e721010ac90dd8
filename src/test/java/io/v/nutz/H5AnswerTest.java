/*
 * End-to-end tests of the H5 answering endpoints for each draw mode. Each test creates a quiz
 * through quiz, signs users in, then draws issues, saves answers and reads checks through helpers
 * that build paths under H5 and return the data field of the JSON reply. The assertions cover
 * exact-match scoring, a draw being reused until it is submitted, limits on the number of draws,
 * and separate draws per day.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionRandomIssue;
import io.v.nutz.question.model.Question_issue;

import cn.hutool.core.date.DateUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class H5AnswerTest extends TestBase {

    static final String H5 = "/mobile/question/h5/";
    /**
     * Both are yyyy-MM-dd strings in the JVM time zone; tests pass them as currentDate to choose
     * the day being drawn.
     */
    static final String TODAY = DateUtil.today(), TOMORROW = DateUtil.formatDate(DateUtil.tomorrow());

    /** A quiz with one question setting changed by extra, and issues given as {"iname":..,"wors":[..]} items. */
    static Question quiz(String title, String extra, String issues) throws Exception {
        // startTime is one hour ago and endTime three days ahead (3 × 86,400,000 ms), so the
        // window spans several calendar days unless a test narrows it. extra is pasted in raw, so
        // it may hold several pairs, for example "ctMode":3,"ranDomSum":1.
        return addQuestion(("{\"qtitle\":\"%s\",\"qlx\":2,\"startTime\":%d,\"endTime\":%d,\"disruptingOrder\":false,"
                + "\"canRepeatedAnswer\":true,\"canRepeatedAnswerNum\":1,\"calcScoreMode\":1,%s,\"issues\":[%s]}")
                .formatted(title, System.currentTimeMillis() - 3600_000, System.currentTimeMillis() + 3 * 86400_000L, extra, issues));
    }

    /**
     * Example: plainIssues(2, TODAY) gives items I1 and I2, each a single-choice issue whose only
     * option W has no isRight, so answers to them never score.
     */
    static String plainIssues(int n, String displayDate) {
        return IntStream.rangeClosed(1, n)
                .mapToObj(i -> "{\"iname\":\"I" + i + "\",\"itx\":1,\"displayDate\":\"" + displayDate + "\",\"wors\":[{\"wtxt\":\"W\"}]}")
                .collect(Collectors.joining(","));
    }

    /**
     * Returns only the iid values of the drawn issues, as a set, so comparisons ignore order.
     */
    static Set<String> drawn(Client user, Question q, String... params) throws Exception {
        String path = H5 + "questionInfo/" + q.getQid() + (params.length > 0 ? "?" + String.join("&", params) : "");
        return user.json(path).getAs("data", NutMap.class).getList("issues", NutMap.class).stream()
                .map(i -> i.getString("iid")).collect(Collectors.toSet());
    }

    static NutMap save(Client user, Question q, String replies, boolean isSave) throws Exception {
        // takeTime is always 30, and isSave is sent as the text true or false.
        return user.json(H5 + "saveAnswer", "replies", replies, "questionId", q.getQid(), "isSave", String.valueOf(isSave), "takeTime", "30");
    }

    static Object data(Client user, String action, Question q, String... params) throws Exception {
        // questionId is always the first query parameter, so any extra params are joined after it
        // with &.
        String path = H5 + action + "?questionId=" + q.getQid() + (params.length > 0 ? "&" + String.join("&", params) : "");
        return user.json(path).get("data");
    }

    @Test
    void pageDataCheckPermissionAndQuestionTitle() throws Exception {
        // ctMode 3 with two plain issues, both dated today.
        Question q = quiz("h5-list", "\"ctMode\":3,\"ranDomSum\":1", plainIssues(2, TODAY));
        // Flag 2 publishes the quiz, since qflag 2 means published.
        staff.json("/platform/question/manage/upStatus", "qid", q.getQid(), "flag", "2");
        Client alice = signIn("alice", "alice123");
        // pageSize 100 keeps the new quiz on the single page read; topicTotal is expected to count
        // its two issues.
        List<NutMap> rows = alice.json(H5 + "pageData?status=1&type=2&pageSize=100").getAs("data", NutMap.class).getList("list", NutMap.class);
        NutMap row = rows.stream().filter(r -> r.getString("qid").equals(q.getQid())).findFirst().orElseThrow();
        assertEquals(2, row.getInt("topicTotal"));
        // With status 0, alice is expected to get an empty list.
        assertTrue(alice.json(H5 + "pageData?status=0&type=2").getAs("data", NutMap.class).getList("list", NutMap.class).isEmpty());

        // The scope row puts h5user1, which these tests treat as alice's id, in group g1, so
        // checkPermission is expected to be true for g1 and false for g2.
        ActivityUserScope scope = new ActivityUserScope();
        scope.setGroupId("g1");
        scope.setUserId("h5user1");
        dao.insert(scope);
        assertEquals(true, alice.json(H5 + "checkPermission/g1").get("data"));
        assertEquals(false, alice.json(H5 + "checkPermission/g2").get("data"));
        assertEquals("h5-list", data(alice, "questionTitle", q));
    }

    @Test
    void ctMode3AnswerScoreAndAnswerAgain() throws Exception {
        Question q = quiz("h5-mode3", "\"ctMode\":3,\"ranDomSum\":2", """
                {"iname":"single","itx":1,"wors":[{"wtxt":"A","isRight":true},{"wtxt":"B"}]},
                {"iname":"multi","itx":2,"wors":[{"wtxt":"X","isRight":true},{"wtxt":"Y","isRight":true},{"wtxt":"Z"}]}""");
        Question_issue single = q.getIssues().stream().filter(i -> i.getIname().equals("single")).findFirst().orElseThrow();
        Question_issue multi = q.getIssues().stream().filter(i -> i.getIname().equals("multi")).findFirst().orElseThrow();
        // a and b are single's right and wrong options; x and y are multi's right options and z
        // its wrong one.
        String a = reply(single, 0), b = reply(single, 1), x = reply(multi, 0), y = reply(multi, 1), z = reply(multi, 2);
        Client alice = signIn("alice", "alice123"), bob = signIn("bob", "bob123");

        // ranDomSum 2 over two issues draws both of them.
        assertEquals(2, drawn(alice, q).size());
        assertEquals(false, data(alice, "checkUserFinishAnswer", q));
        // A draft save stores the reply but leaves the quiz unfinished, with a score of 0.
        save(alice, q, "[" + a + "]", false);
        assertEquals(1, ((List<?>) alice.json(H5 + "answerInfo/" + q.getQid()).get("data")).size());
        assertEquals(false, data(alice, "checkUserFinishAnswer", q));
        assertEquals(0, data(alice, "getScore", q));
        // answerAgain is expected to clear the draft replies.
        alice.json(H5 + "answerAgain", "questionId", q.getQid());
        assertEquals(0, ((List<?>) alice.json(H5 + "answerInfo/" + q.getQid()).get("data")).size());

        assertEquals(true, data(alice, "checkCanAnswerAgain", q));
        // Example: {A} equals single's right set and {X, Y} equals multi's, so the score is 2;
        // canRepeatedAnswerNum 1 then rules out another attempt.
        save(alice, q, "[" + a + "," + x + "," + y + "]", true);
        assertEquals(true, data(alice, "checkUserFinishAnswer", q));
        assertEquals(2, data(alice, "getScore", q));
        assertEquals(false, data(alice, "checkCanAnswerAgain", q));

        drawn(bob, q);
        // A is right, but X alone misses Y on multi, so bob scores 1.
        save(bob, q, "[" + a + "," + x + "]", true);
        assertEquals(1, data(bob, "getScore", q));
        drawn(staff, q);
        // B is wrong and Z is an extra choice, so neither issue scores and the total is 0.
        save(staff, q, "[" + b + "," + x + "," + y + "," + z + "]", true);
        assertEquals(0, data(staff, "getScore", q));

        // Two draw rows are expected for h5user1 on this quiz after answerAgainCommon.
        assertEquals(2, alice.json(H5 + "answerAgainCommon", "id", q.getQid()).getAs("data", NutMap.class).getList("issues", NutMap.class).size());
        assertEquals(2, dao.count(QuestionRandomIssue.class, Cnd.where("questionId", "=", q.getQid()).and("userId", "=", "h5user1")));

        // Without ranDomSum, ctMode 3 is expected to return the same full set on every call.
        Question allIssues = quiz("h5-mode3-all", "\"ctMode\":3", plainIssues(2, TODAY));
        assertEquals(drawn(alice, allIssues), drawn(alice, allIssues));
    }

    static String reply(Question_issue issue, int wor) {
        return "{\"issueId\":\"%s\",\"rwid\":\"%s\"}".formatted(issue.getIid(), issue.getWors().get(wor).getWid());
    }

    @Test
    void ctMode1GivesTodaysIssuesOncePerDay() throws Exception {
        // Two issues dated today and one dated tomorrow.
        Question q = quiz("h5-mode1", "\"ctMode\":1", plainIssues(2, TODAY) + "," + plainIssues(1, TOMORROW));
        Client alice = signIn("alice", "alice123");
        // currentDate limits the draw to today's issues, so 2 of the 3 are drawn, and a repeat
        // call returns the same draw.
        Set<String> first = drawn(alice, q, "currentDate=" + TODAY);
        assertEquals(2, first.size());
        assertEquals(first, drawn(alice, q, "currentDate=" + TODAY));
        assertEquals(false, data(alice, "checkUserFinishAnswer", q, "currentDate=" + TODAY));
        // Submitting an empty answer finishes today's draw with a score of 0, since there is
        // nothing to score.
        save(alice, q, "[]", true);
        assertEquals(true, data(alice, "checkUserFinishAnswer", q, "currentDate=" + TODAY));
    }

    @Test
    void ctMode2OneDayRepeatsNoIssueUntilRanDomSum() throws Exception {
        // Four issues, two per draw, at most two draws.
        Question q = quiz("h5-mode2-day", "\"ctMode\":2,\"ranDomSingleIssueNum\":2,\"ranDomSum\":2", plainIssues(4, TODAY));
        // Moving endTime to the end of today puts start and end on the same day, which takes
        // saveAnswer's one-day branch of ctMode 2.
        dao.update(Question.class, Chain.make("endTime", DateUtil.endOfDay(DateUtil.date()).getTime()), Cnd.where("qid", "=", q.getQid()));
        Client alice = signIn("alice", "alice123");
        Set<String> first = drawn(alice, q);
        assertEquals(first, drawn(alice, q));
        // Submitting finishes draw 1, the unfinished draw with the highest num.
        save(alice, q, "[]", true);
        Set<String> second = drawn(alice, q);
        Set<String> all = new HashSet<>(first);
        all.addAll(second);
        // Together the two draws cover all four issues, so the second draw repeated none of the
        // first.
        assertEquals(4, all.size());
        assertEquals(2, data(alice, "getUserHasAnswerRandomNum", q));
        save(alice, q, "[]", true);
        // Once the second draw is submitted the limit of two is reached, and the last draw keeps
        // being returned.
        assertEquals(second, drawn(alice, q));
        assertEquals(true, data(alice, "checkUserFinishAnswer", q, "randomCount=2"));
    }

    @Test
    void ctMode2SeveralDaysDrawsOncePerDayWithoutRepeats() throws Exception {
        // quiz's three-day window makes this the several-day variant of ctMode 2.
        Question q = quiz("h5-mode2-days", "\"ctMode\":2,\"ranDomSingleIssueNum\":2,\"ranDomSum\":2", plainIssues(4, TODAY));
        Client bob = signIn("bob", "bob123");
        Set<String> today = drawn(bob, q, "currentDate=" + TODAY);
        assertEquals(today, drawn(bob, q, "currentDate=" + TODAY));
        // A new day gets a new draw of two issues, none of them shared with today's draw.
        Set<String> tomorrow = drawn(bob, q, "currentDate=" + TOMORROW);
        assertEquals(2, tomorrow.size());
        assertTrue(tomorrow.stream().noneMatch(today::contains));
    }
}
