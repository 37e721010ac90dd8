/*
 * Checks the raffle flow end to end. Setup inserts a third user and creates two questions with
 * three replies each. Through modifyBasicInfo it gives both a rule drawing two winners six seconds
 * ahead, deletes the second question at once, then polls the database until the first has its
 * winners. Those winners are read once, sorted by login name, and all tests compare them with what
 * winInfo, winnerList, surveyInfo, checkScanResult and winnerCount return. One test marks the
 * first winner as received, which changes the shared database state.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.modules.models.User;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.QuestionWinner;
import io.v.nutz.question.model.Question_reply;

import cn.hutool.core.date.DateUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class RaffleTest extends TestBase {

    static final String H5 = "/mobile/question/h5/";
    static Question raffle, other;
    /**
     * Winners of raffle in ascending loginName order, read once after the draw. Tests index into
     * it, so anything but two rows makes them fail.
     */
    static List<QuestionWinner> winners;

    /** Two raffle quizzes answered by alice, bob and carol, each with a rule drawing two winners a few seconds ahead; the second is deleted before its time. */
    @BeforeAll
    static void drawWinners() throws Exception {
        // carol gets no password here and is never signed in. She only widens the pool of repliers
        // to three, and her id matches the third reply user id below.
        User carol = new User();
        carol.setId("h5user3");
        carol.setLoginname("carol");
        carol.setUsername("Carol");
        carol.setUnionName("Union C");
        dao.insert(carol);
        // Both questions share this draw time, six seconds from now. The gap must leave setup
        // enough time to create both and delete the second before the draw fires.
        String when = DateUtil.formatDateTime(DateUtil.offsetSecond(DateUtil.date(), 6));
        raffle = raffleQuiz("raffle-main", when);
        other = raffleQuiz("raffle-deleted", when);
        dao.delete(Question.class, other.getQid());
        // Polls every 500 ms for up to 40 tries (20 s) until two winners exist for raffle, then
        // waits one more second before reading them.
        for (int i = 0; i < 40 && dao.count(QuestionWinner.class, Cnd.where("questionId", "=", raffle.getQid())) < 2; i++) {
            Thread.sleep(500);
        }
        Thread.sleep(1000);
        winners = dao.query(QuestionWinner.class, Cnd.where("questionId", "=", raffle.getQid()).asc("loginName"));
    }

    /**
     * Adds a one-issue question and inserts a bare reply row for each of the three user ids
     * straight through dao, without saveAnswer. It then turns raffling on with a single rule, and
     * the assertion stops setup if modifyBasicInfo answers a nonzero code.
     */
    static Question raffleQuiz(String title, String when) throws Exception {
        Question q = addQuestion("{\"qtitle\":\"" + title + "\",\"qlx\":2,\"ctMode\":3,\"startTime\":1700000000000,\"endTime\":4100000000000,"
                + "\"issues\":[{\"iname\":\"I\",\"itx\":1,\"wors\":[{\"wtxt\":\"W\"}]}]}");
        for (String userId : List.of("h5user1", "h5user2", "h5user3")) {
            Question_reply reply = new Question_reply();
            reply.setQid(q.getQid());
            reply.setUserId(userId);
            dao.insert(reply);
        }
        // qid and raffleTime are filled by formatted, and winnerNum asks for two winners among the
        // three repliers.
        String basic = "{\"qid\":\"%s\",\"qlx\":2,\"startTime\":1700000000000,\"endTime\":4100000000000,\"isRaffle\":true,\"raffleRule\":[{\"raffleTime\":\"%s\",\"winnerNum\":2}]}";
        assertEquals(0, staff.json("/platform/question/manage/modifyBasicInfo", "question", basic.formatted(q.getQid(), when)).getInt("code"));
        return q;
    }

    @Test
    void theJobDrawsTwoOfTheRepliersAndNobodyForADeletedQuestion() {
        assertEquals(2, winners.size());
        // Two distinct user ids show that no one was drawn twice. The winner row must carry copies
        // of the user's login name, name and union name, and isReceive starts at 0.
        assertNotEquals(winners.get(0).getUserId(), winners.get(1).getUserId());
        User user = dao.fetch(User.class, winners.get(0).getUserId());
        assertEquals(user.getLoginname(), winners.get(0).getLoginName());
        assertEquals(user.getUsername(), winners.get(0).getUserName());
        assertEquals(user.getUnionName(), winners.get(0).getUnionName());
        assertEquals(0, winners.get(0).getIsReceive());
        assertEquals(0, dao.count(QuestionWinner.class, Cnd.where("questionId", "=", other.getQid())));
    }

    @Test
    void winInfoAndWinnerList() throws Exception {
        Client alice = signIn("alice", "alice123");
        // Names are sorted on both sides, so order doesn't matter. winInfo uses the key username
        // while winnerList uses userName.
        List<NutMap> info = alice.json(H5 + "winInfo?questionId=" + raffle.getQid()).getList("data", NutMap.class);
        assertEquals(winners.stream().map(QuestionWinner::getUserName).sorted().collect(Collectors.toList()),
                info.stream().map(w -> w.getString("username")).sorted().collect(Collectors.toList()));
        String name = winners.get(0).getUserName();
        List<NutMap> page = alice.json(H5 + "winnerList?questionId=" + raffle.getQid() + "&searchKeyword=" + name)
                .getAs("data", NutMap.class).getList("list", NutMap.class);
        // Searching winnerList by the first winner's user name must return exactly that winner.
        assertEquals(List.of(name), page.stream().map(w -> w.getString("userName")).collect(Collectors.toList()));
    }

    @Test
    void surveyInfoGivesTheUsersOwnRecordAndListQuestionTheRaffles() throws Exception {
        // Whether alice or bob won varies from run to run, so the expectation is computed from
        // winners. Each must get a record with their own login name exactly when they were drawn.
        for (String[] account : new String[][] {{"alice", "alice123"}, {"bob", "bob123"}}) {
            Object record = signIn(account[0], account[1]).json(H5 + "surveyInfo?questionId=" + raffle.getQid()).get("data");
            boolean won = winners.stream().anyMatch(w -> w.getLoginName().equals(account[0]));
            assertEquals(won, record != null && ((NutMap) record).getString("loginName").equals(account[0]));
        }
        // bob's listQuestion must include the raffle question whether or not he won.
        List<NutMap> raffles = signIn("bob", "bob123").json(H5 + "listQuestion").getList("data", NutMap.class);
        assertTrue(raffles.stream().anyMatch(q -> q.getString("qid").equals(raffle.getQid())));
    }

    @Test
    void checkScanConfirmReceiveAndWinnerCount() throws Exception {
        String id = winners.get(0).getId();
        Client bob = signIn("bob", "bob123");
        // checkScanResult with the right question returns the winner row. The same row id paired
        // with the deleted question's id gets an error message instead.
        assertEquals(id, bob.json(H5 + "checkScanResult", "questionId", raffle.getQid(), "id", id).getAs("data", NutMap.class).getString("id"));
        NutMap refused = bob.json(H5 + "checkScanResult", "questionId", other.getQid(), "id", id);
        assertEquals("请扫描合法的二维码", refused.getString("msg"));

        // bob has no permission, so confirmReceive redirects him and the row's receive time stays
        // null. staff's call then sets isReceive to 1.
        SignInTest.assertRefused(bob.send(H5 + "confirmReceive", "questionId", raffle.getQid(), "id", id));
        assertNull(dao.fetch(QuestionWinner.class, id).getReceiveTime());
        assertEquals(0, staff.json(H5 + "confirmReceive", "questionId", raffle.getQid(), "id", id).getInt("code"));
        assertEquals(1, dao.fetch(QuestionWinner.class, id).getIsReceive());
        // With two winners and one received, the counts are 2, 1 and 1. The map is compared whole,
        // so any extra key would fail the check.
        assertEquals(NutMap.NEW().setv("totalCount", 2).setv("pendingCount", 1).setv("receivedCount", 1),
                bob.json(H5 + "winnerCount?questionId=" + raffle.getQid()).get("data"));
    }
}
