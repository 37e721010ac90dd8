/*
 * Checks sign-in over HTTP. A staff account and an H5 account can each sign in and reach their
 * pages. Signing out, a wrong password and no session all leave requests refused, and an H5 user
 * is refused a staff page.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SignInTest extends TestBase {

    @Test
    void staffAndH5UserSignInAndOut() throws Exception {
        Client staff = signIn("admin", "admin123");
        assertEquals(0, staff.json("/platform/question/manage/pageData", "year", "2026").getInt("code"));
        Client alice = signIn("alice", "alice123");
        assertEquals(0, alice.json("/mobile/question/h5/listQuestion").getInt("code"));
        // Logout answers with a redirect, which Client does not follow. The same cookies are
        // refused afterwards.
        assertEquals(302, alice.send("/user/logout").statusCode());
        assertRefused(alice.send("/mobile/question/h5/listQuestion"));
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        Client client = new Client();
        HttpResponse<String> resp = client.send("/user/login", "username", "admin", "password", "wrong");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.body().contains("Wrong login name or password"));
        assertRefused(client.send("/mobile/question/h5/listQuestion"));
    }

    @Test
    void signedOutAndMissingPermissionRefused() throws Exception {
        assertRefused(new Client().send("/mobile/question/h5/listQuestion"));
        assertRefused(signIn("bob", "bob123").send("/platform/question/manage/pageData", "year", "2026"));
    }

    /**
     * Shared by the other test classes: a refusal is a 302 whose Location points to the login
     * page. A missing header counts as empty, so the check fails.
     */
    static void assertRefused(HttpResponse<String> resp) {
        assertEquals(302, resp.statusCode());
        assertTrue(resp.headers().firstValue("Location").orElse("").contains("/user/login"));
    }
}
