/*
 * Starts the program once per JVM and gives tests a database handle plus HTTP clients that keep
 * one user's cookies each. startProgram drops the test database, picks a free port and sets port
 * and JDBC URL as system properties. It then launches MainLauncher on a daemon thread, polls the
 * login page until it answers, loads the accounts and signs staff in. Subclasses rely on base, dao
 * and staff being set when their own @BeforeAll runs, which holds because JUnit runs superclass
 * @BeforeAll methods first.
 */
package io.v.nutz;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.v.nutz.question.model.Question;

import org.junit.jupiter.api.BeforeAll;
import org.nutz.boot.AppContext;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once (MainLauncher against the database nutz_question_test, on a free port),
 * loads stubs/accounts.sql and calls the program over HTTP.
 */
public abstract class TestBase {

    /**
     * Set last in startProgram, so a non-null value means startup finished. It doubles as the
     * run-once guard.
     */
    protected static String base;
    protected static Dao dao;
    /** The staff account, signed in. */
    protected static Client staff;

    @BeforeAll
    static synchronized void startProgram() throws Exception {
        // Every test class inherits this @BeforeAll, so it runs once per class. The guard and the
        // class lock keep the program from starting twice.
        if (base != null) {
            return;
        }
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root")) {
            // Drops the database at server level before launch, so each run starts from an empty
            // schema. The JDBC URL's createDatabaseIfNotExist then recreates it.
            c.createStatement().execute("DROP DATABASE IF EXISTS nutz_question_test");
        }
        int port;
        // Binding port 0 makes the OS hand out a free port, which is released again before Jetty
        // is given it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("jetty.port", String.valueOf(port));
        System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/nutz_question_test?createDatabaseIfNotExist=true");
        Thread app = new Thread(() -> {
            try {
                MainLauncher.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the server thread does not keep the JVM alive once the tests end.
        app.setDaemon(true);
        app.start();
        String url = "http://127.0.0.1:" + port;
        // Up to 120 tries at 500 ms (60 s). status returns -1 while connections fail, and after
        // the limit startup carries on regardless.
        for (int i = 0; i < 120 && new Client().status("/user/login", url) != 200; i++) {
            Thread.sleep(500);
        }
        // The Dao comes from the program's own Ioc container, so tests share its connection
        // settings.
        dao = AppContext.getDefault().getIoc().get(Dao.class);
        // Strips -- comments up to line end, then splits on semicolons, so no statement may hold a
        // semicolon or -- inside a literal. Blank pieces, such as the one after the last
        // semicolon, are skipped.
        for (String sql : Files.readString(Path.of("stubs/accounts.sql")).replaceAll("--.*", "").split(";")) {
            if (!sql.isBlank()) {
                dao.execute(Sqls.create(sql));
            }
        }
        base = url;
        staff = signIn("admin", "admin123");
    }

    /** Adds a question through doAdd and reads it back with its issues and options in order. */
    protected static Question addQuestion(String json) throws Exception {
        // Any code but 0 stops the setup. The question is then fetched by title, so titles must be
        // unique within the run.
        if (staff.json("/platform/question/manage/doAdd", "question", json).getInt("code") != 0) {
            throw new IllegalStateException("doAdd refused " + json);
        }
        Question question = dao.fetch(Question.class, Cnd.where("qtitle", "=", Json.fromJson(NutMap.class, json).getString("qtitle")));
        dao.fetchLinks(question, "issues", Cnd.orderBy().asc("ipxbh"));
        dao.fetchLinks(question.getIssues(), "wors", Cnd.orderBy().asc("wpxbh"));
        return question;
    }

    /**
     * The form filter answers a good sign-in with a 302. A wrong password gets the login page
     * again with 200, which counts as failure here.
     */
    protected static Client signIn(String loginname, String password) throws Exception {
        Client client = new Client();
        HttpResponse<String> resp = client.send("/user/login", "username", loginname, "password", password);
        if (resp.statusCode() != 302) {
            throw new IllegalStateException("sign-in refused for " + loginname);
        }
        return client;
    }

    /** One user's cookies; follows no redirect, so a refusal shows as a 302 to the login page. */
    protected static class Client {
        /**
         * A CookieManager per Client keeps different users' sessions apart. The builder sets no
         * redirect policy, so redirects come back as-is.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> send(String path, String... form) throws Exception {
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
            if (form.length > 0) {
                // form holds alternating names and values, and stepping over even indexes builds
                // name=value pairs joined by &. Only values are URL-encoded, e.g. ("a", "x y")
                // gives a=x+y. An odd count would read past the end.
                String body = Stream.iterate(0, i -> i < form.length, i -> i + 2)
                        .map(i -> form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"));
                // Any form makes the request a POST; with none it stays a GET.
                req.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
            }
            return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
        }

        /** Posts the form and reads the answer as JSON. */
        public NutMap json(String path, String... form) throws Exception {
            HttpResponse<String> resp = send(path, form);
            // Anything but 200, including a refusal redirect, throws with the path and status.
            if (resp.statusCode() != 200) {
                throw new IllegalStateException(path + " answered " + resp.statusCode());
            }
            return Json.fromJson(NutMap.class, resp.body());
        }

        /**
         * Takes the URL as an argument because base is still null while startup polls. Any send
         * error maps to -1.
         */
        int status(String path, String url) {
            try {
                return http.send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
