/*
 * Checks that pages render. Each listed page must contain its exact title element when fetched by
 * staff or by alice, and an H5 page must be refused to a client that has not signed in.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PagesTest extends TestBase {

    @Test
    void everyPageOpensWithItsTitle() throws Exception {
        Client alice = signIn("alice", "alice123");
        // Map.of keeps no defined order, so each assertion passes the path as its message to name
        // the page that failed.
        Map<String, String> staffPages = Map.of("/platform/question/manage", "Questions", "/platform/question/pollAnalysis", "Poll analysis",
                "/mobile/question/h5/answer/scan", "Prize desk", "/", "Sign in");
        // The answer and raffle pages are expected to render their title even with the id x.
        Map<String, String> h5Pages = Map.of("/mobile/question/h5/list", "Quizzes", "/mobile/question/h5/poll/index", "Polls",
                "/mobile/question/h5/shop/index", "Shop", "/mobile/question/h5/cake/index", "Cake",
                "/mobile/question/h5/answer/index?id=x", "Answer", "/mobile/question/h5/answer/raffle?questionId=x", "Raffle");
        for (Map.Entry<String, String> page : staffPages.entrySet()) {
            assertTrue(staff.send(page.getKey()).body().contains("<title>" + page.getValue() + "</title>"), page.getKey());
        }
        for (Map.Entry<String, String> page : h5Pages.entrySet()) {
            assertTrue(alice.send(page.getKey()).body().contains("<title>" + page.getValue() + "</title>"), page.getKey());
        }
    }

    @Test
    void signedOutPageSendsToSignIn() throws Exception {
        // A new Client carries no session, so this request comes from someone who has not signed
        // in.
        SignInTest.assertRefused(new Client().send("/mobile/question/h5/answer/index?id=x"));
    }
}
