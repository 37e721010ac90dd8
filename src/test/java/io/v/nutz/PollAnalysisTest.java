/*
 * Exercises the poll-analysis endpoints over HTTP against the running program. A one-time setup
 * adds two questions, and alice and bob each answer the first issue of the first question. Every
 * test then reads that shared state through staff's session: pageData, getReplyData and tkData
 * come back as JSON, and doExport comes back as a spreadsheet parsed with POI. A last test checks
 * that bob is sent to the login page. The tests only read, so their order does not matter.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_issue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.lang.util.NutMap;

class PollAnalysisTest extends TestBase {

    static final String POLL = "/platform/question/pollAnalysis/";
    static Question poll;
    /**
     * Option ids of the first issue's two choices, set in vote. They are the keys of
     * getReplyData's counts and the wid filter of tkData.
     */
    static String apple, pear;

    /** A poll with one single-choice and one multiple-choice issue; alice votes Apple and bob votes Pear. */
    @BeforeAll
    static void vote() throws Exception {
        // addQuestion reads issues and options back sorted by ipxbh and wpxbh, so index 0 below is
        // the Fruit issue and its options keep the order written here. The issue name's markup and
        // &amp; entity are what doExport must reduce to plain text.
        poll = addQuestion("""
                {"qtitle":"poll-fruit","qlx":1,"ctMode":2,"startTime":1700000000000,"endTime":4100000000000,"issues":[
                {"iname":"<p>Fruit &amp; veg</p>","itx":1,"wors":[{"wtxt":"Apple","wsm":"red"},{"wtxt":"Pear"}]},
                {"iname":"Colours","itx":2,"wors":[{"wtxt":"Blue"}]}]}""");
        // A second question whose title also starts with poll- but with a different qlx. It gives
        // pageData a matching row to leave out; nothing else reads it.
        addQuestion("{\"qtitle\":\"poll-quiz\",\"qlx\":2,\"ctMode\":3,\"startTime\":1700000000000,\"endTime\":4100000000000,\"issues\":[]}");
        Question_issue fruit = poll.getIssues().get(0);
        apple = fruit.getWors().get(0).getWid();
        pear = fruit.getWors().get(1).getWid();
        // One reply array holding the issue id, the chosen option id and that option's text,
        // formatted once per voter.
        String replies = "[{\"issueId\":\"%s\",\"rwid\":\"%s\",\"rval\":\"%s\"}]";
        signIn("alice", "alice123").json("/mobile/question/h5/saveAnswer", "replies", replies.formatted(fruit.getIid(), apple, "Apple"), "questionId", poll.getQid(), "isSave", "false");
        signIn("bob", "bob123").json("/mobile/question/h5/saveAnswer", "replies", replies.formatted(fruit.getIid(), pear, "Pear"), "questionId", poll.getQid(), "isSave", "false");
    }

    @Test
    void pageDataListsPollsOnly() throws Exception {
        // The poll- filter matches both questions added in vote, so a single row shows that
        // pageData leaves out poll-quiz.
        List<NutMap> rows = staff.json(POLL + "pageData", "qtitle", "poll-").getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(1, rows.size());
        assertEquals("poll-fruit", rows.get(0).getString("qtitle"));
    }

    @Test
    void getReplyDataCountsVotesPerOption() throws Exception {
        NutMap data = staff.json(POLL + "getReplyData", "qid", poll.getQid()).getAs("data", NutMap.class);
        NutMap fruit = data.getAs(poll.getIssues().get(0).getIid(), NutMap.class);
        assertEquals(1, fruit.getInt(apple));
        assertEquals(1, fruit.getInt(pear));
        // With one vote per option and two voters, yxs, zs and num all equal 2, so this test
        // cannot tell those three fields apart.
        assertEquals(2, fruit.getInt("yxs"));
        assertEquals(2, fruit.getInt("zs"));
        assertEquals(2, fruit.getInt("num"));
        // The q entry carries the question with both issues, including the multiple-choice one
        // that got no votes.
        assertEquals(2, data.getAs("q", NutMap.class).getList("issues", NutMap.class).size());
    }

    @Test
    void tkDataPagesTheRepliesToOneOption() throws Exception {
        List<NutMap> rows = staff.json(POLL + "tkData", "wid", apple, "searchKeyword", "App", "pageNumber", "1", "pageSize", "10")
                .getAs("data", NutMap.class).getList("list", NutMap.class);
        assertEquals(1, rows.size());
        // searchKeyword App matches alice's reply text Apple. Searching Pear under the Apple
        // option finds nothing, because bob's Pear reply belongs to the other option.
        assertEquals("alice", rows.get(0).getString("ridentity"));
        assertEquals(0, staff.json(POLL + "tkData", "wid", apple, "searchKeyword", "Pear", "pageNumber", "1", "pageSize", "10")
                .getAs("data", NutMap.class).getInt("totalCount"));
    }

    @Test
    void doExportWritesTheSingleChoiceOptionsWithVotesAndShare() throws Exception {
        // Goes through staff's HttpClient directly because Client.send reads bodies as strings and
        // the export is binary.
        HttpResponse<byte[]> resp = staff.http.send(HttpRequest.newBuilder(URI.create(base + POLL + "doExport?questionId=" + poll.getQid())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        List<String> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(resp.body()))) {
            DataFormatter fmt = new DataFormatter();
            // Every row of the first sheet is flattened to its formatted cell texts joined by |.
            // An empty cell therefore shows as two bars in a row, as with Pear's missing wsm.
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(fmt.formatCellValue(cell)));
                rows.add(String.join("|", cells));
            }
        }
        // Each of the last two rows holds a running number, the issue name with markup stripped
        // and &amp; decoded, the option text, wsm, the vote count and the share; 1 of 2 votes
        // gives 50.00%. Four rows in all leaves exactly two rows before these.
        assertEquals(List.of("1|Fruit & veg|Apple|red|1|50.00%", "2|Fruit & veg|Pear||1|50.00%"), rows.subList(rows.size() - 2, rows.size()));
        assertEquals(4, rows.size());
    }

    @Test
    void missingPermissionRefused() throws Exception {
        // bob signs in, but the realm gives H5 users no permission, so pageData answers with a
        // redirect to login.
        SignInTest.assertRefused(signIn("bob", "bob123").send(POLL + "pageData"));
    }
}
