/*
 * Launches MainActivity under Robolectric and talks to its HTTP server on loopback port 8088 for
 * the tests. start must run before any request, because it is what brings the server up. get,
 * json, post and book all go through call, which fails the test on any non-200 status and returns
 * the body decoded as UTF-8. status returns only the code, for tests that expect errors.
 */
package cn.brivorio.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 测试用：像 Android 一样启动 MainActivity，再经 8088 端口访问它的 HTTP 接口。 */
final class Api {
    private Api() {}

    static ActivityController<MainActivity> start() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    /** 响应正文；状态码不是 200 时测试失败 */
    static String get(String path) throws Exception { return call("GET", path, null); }

    /**
     * Reads only the response code, so a 404 is returned rather than thrown. The connection is
     * released whether or not reading the code fails.
     */
    static int status(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8088" + path).openConnection();
        try { return c.getResponseCode(); } finally { c.disconnect(); }
    }

    static JSONObject json(String path) throws Exception { return new JSONObject(get(path)); }

    static JSONObject post(String path, String body) throws Exception { return new JSONObject(call("POST", path, body)); }

    /**
     * Encodes the book path as UTF-8, so slashes, plus signs and Chinese characters reach the
     * server as one query value.
     */
    static JSONObject book(String path) throws Exception { return json("/api/book?path=" + URLEncoder.encode(path, "UTF-8")); }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8088" + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(60000);
        if (body != null) {
            c.setDoOutput(true);
            OutputStream o = c.getOutputStream();
            o.write(body.getBytes("UTF-8"));
            o.close();
        }
        // The status is checked before the body is read, because HttpURLConnection.getInputStream
        // throws for error statuses. The assertion message names the method, path and code.
        if (c.getResponseCode() != 200) throw new AssertionError(method + " " + path + " → " + c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }
}
