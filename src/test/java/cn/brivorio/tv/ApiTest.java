/*
 * Exercises the /api endpoints of a freshly started MainActivity. Config and reading progress must
 * round-trip, and only same-origin config posts may succeed. The book list stays cached until
 * /api/refresh, and /api/test reports either a count or an error that /api/status repeats. Book
 * lookups with no path, or a path outside the book folder, must return errors. Each test starts
 * the activity in setUp and destroys it in tearDown, so every test gets its own server on 8088.
 */
package cn.brivorio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** /api/* 的规则：保存与读回、书目缓存、连接测试与各类错误。 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ActivityController<MainActivity> app;

    @Before public void setUp() { app = Api.start(); }

    @After public void tearDown() { app.pause().stop().destroy(); }

    /**
     * Writes a small UTF-8 book whose first line is a chapter heading.
     */
    private static File write(File dir, String name) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), "第一章 甲\n乙\n".getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test public void cfgAndProgressKeepWhatWasPosted() throws Exception {
        JSONObject cfg = new JSONObject().put("proto", "ftp").put("host", "nas.lan").put("port", 2121).put("user", "u");
        Api.post("/api/cfg", cfg.toString());
        // Comparing the string forms requires the stored config to come back with exactly the
        // posted keys and values, with nothing added or dropped.
        assertEquals(cfg.toString(), Api.json("/api/cfg").toString());

        Api.post("/api/progress", "{\"path\":\"/书/甲.txt\",\"v\":{\"ch\":3,\"pos\":0.5}}");
        // The query is the percent-encoded UTF-8 form of the posted path, so the server must
        // decode it to match the progress stored under the raw path.
        JSONObject v = Api.json("/api/progress?path=%2F%E4%B9%A6%2F%E7%94%B2.txt");
        assertEquals(3, v.getInt("ch"));
        assertEquals(0.5, v.getDouble("pos"), 0);
        // A path with no saved progress yields an empty object, not an error.
        assertEquals(0, Api.json("/api/progress?path=/other.txt").length());
    }

    /** 配置只接受本服务器自己的页面：别的网站的页面既读不到、也改不了 */
    @Test public void cfgOnlyFromOwnPages() throws Exception {
        assertTrue(postFrom("http://127.0.0.1:8088", "{\"proto\":\"local\"}").startsWith("HTTP/1.1 200"));
        String other = postFrom("http://example.com", "{\"proto\":\"ftp\"}");
        // The foreign-origin response must carry no CORS header, so a page from another site
        // cannot read it. The next line checks that its ftp body was not stored either.
        assertFalse(other, other.contains("Access-Control-Allow-Origin"));
        assertEquals("local", Api.json("/api/cfg").getString("proto"));
    }

    /**
     * Uses a raw socket so the exact Origin header is sent and the whole response, status line and
     * headers included, comes back as text. readAllBytes returns only once the server closes the
     * connection. Content-Length counts characters, which equals bytes only for ASCII bodies like
     * those passed here.
     */
    private static String postFrom(String origin, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 8088)) {
            s.getOutputStream().write(("POST /api/cfg HTTP/1.1\r\nHost: 127.0.0.1:8088\r\nOrigin: " + origin
                    + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void localDefaultFolderIsCachedUntilRefresh() throws Exception {
        // With proto local and no path, books come from the app's external files directory.
        File dir = app.get().getExternalFilesDir(null);
        write(dir, "甲.txt");
        Api.post("/api/cfg", "{\"proto\":\"local\"}");
        assertEquals(1, Api.json("/api/books").getInt("count"));
        write(dir, "乙.txt");
        // The second file is not counted because the list is cached; only /api/refresh rescans the
        // folder, giving 2.
        assertEquals(1, Api.json("/api/books").getInt("count"));
        assertEquals(2, Api.json("/api/refresh").getInt("count"));
    }

    @Test public void testReportsCountOrError() throws Exception {
        File dir = Files.createTempDirectory("books").toFile();
        write(dir, "甲.txt");
        Api.post("/api/cfg", new JSONObject().put("proto", "local").put("path", dir.getPath()).toString());
        JSONObject ok = Api.json("/api/test");
        assertTrue(ok.getBoolean("ok"));
        assertEquals(1, ok.getInt("count"));
        // sample is the first book's name without its .txt extension.
        assertEquals("甲", ok.getString("sample"));

        // Nothing listens on loopback port 1, so the connection is refused. The error must name
        // ConnectException, and /api/status must report the same text.
        Api.post("/api/cfg", "{\"proto\":\"webdav\",\"host\":\"127.0.0.1\",\"port\":1}");
        JSONObject bad = Api.json("/api/test");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("error"), bad.getString("error").contains("ConnectException"));
        assertEquals(bad.getString("error"), Api.json("/api/status").getString("error"));
    }

    @Test public void bookAndStatusErrors() throws Exception {
        // Even a missing parameter returns status 200, since Api.json would fail otherwise; the
        // problem is reported in the error field.
        assertTrue(Api.json("/api/book").getString("error").contains("缺少 path 参数"));

        File dir = Files.createTempDirectory("books").toFile();
        // The file sits in the temp dir's parent, so the ../ path below resolves outside the
        // configured folder and must be refused.
        File outside = write(dir.getParentFile(), "outside-" + dir.getName() + ".txt");
        Api.post("/api/cfg", new JSONObject().put("proto", "local").put("path", dir.getPath()).toString());
        assertTrue(Api.book(dir.getPath() + "/../" + outside.getName()).getString("error").contains("文件不在书目录内"));

        Api.post("/api/cfg", "{\"proto\":\"smb\",\"host\":\"nas.lan\"}");
        // An smb config with a host but no UNC path reports an error that mentions UNC.
        assertTrue(Api.json("/api/status").getString("error").contains("UNC"));
    }
}
