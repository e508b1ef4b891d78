/*
 * Serves two HTML pages from the app assets and a small JSON API on every IPv4 interface. start
 * binds the socket and starts one accepting thread, which passes each connection to a four-thread
 * pool. handle parses the request line, headers and body. route then dispatches by exact path to
 * Cfg for settings and progress, and to Nas and BookText for book lists and content. Each response
 * closes its connection. lastError and the book-list cache are volatile because pool threads read
 * and write them concurrently.
 */
package cn.brivorio.tv;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置迷你 HTTP/1.1 服务器（ServerSocket + 线程池，纯标准库）。
 * 提供阅读页 reader.html、配置页 config.html 及 /api/* 接口。
 */
public final class HttpServer {
    private final Context ctx;
    private final int port;
    private ServerSocket server;
    /**
     * At most four connections are handled at once; further accepted sockets wait in the pool's
     * queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private volatile boolean running = true;
    private volatile String lastError = "";
    /**
     * An empty string means nothing is cached; config saves and /api/refresh clear it.
     */
    private volatile String bookCache = "";        // /api/books 的缓存（60s）
    private volatile long bookCacheAt = 0;

    /**
     * Holding the application context keeps the server from retaining a shorter-lived context.
     */
    public HttpServer(Context ctx, int port) { this.ctx = ctx.getApplicationContext(); this.port = port; }

    public void start() {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{0,0,0,0}), port), 32);
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            return;   // 端口占用等：记录错误后不启动接收线程
        }
        new Thread(new Acceptor(this), "mjtv-http").start();
    }

    /**
     * running is cleared before the socket is closed, so the exception that close causes in accept
     * is not stored in lastError.
     */
    public void stop() { running = false; try { if (server != null) server.close(); } catch (Exception ignore) {} pool.shutdownNow(); }

    private static final class Acceptor implements Runnable {
        final HttpServer s; Acceptor(HttpServer s) { this.s = s; }
        public void run() {
            while (s.running) {
                try {
                    final Socket c = s.server.accept();
                    s.pool.execute(new Runnable() { public void run() { s.handle(c); } });
                } catch (Throwable t) { if (s.running) s.lastError = String.valueOf(t); }
            }
        }
    }

    private void handle(Socket c) {
        try {
            // If the client sends nothing for 20 seconds, reads throw, which leads to a 500
            // attempt and a close.
            c.setSoTimeout(20000);
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            String req = readLine(in);
            if (req == null) { c.close(); return; }
            String[] parts = req.split(" ");
            // The request line needs at least a method and a target, as in "GET /api/books
            // HTTP/1.1".
            if (parts.length < 2) { c.close(); return; }
            String method = parts[0], full = parts[1];
            int len = 0;
            String line, origin = null, host = "";
            // Headers are read up to the blank line. Only Content-Length, Origin and Host are
            // kept, matched by case-insensitive prefix.
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    try { len = Integer.parseInt(line.substring(15).trim()); } catch (Exception ignore) {}
                }
                if (line.toLowerCase().startsWith("origin:")) origin = line.substring(7).trim();
                if (line.toLowerCase().startsWith("host:")) host = line.substring(5).trim();
            }
            byte[] body = new byte[0];
            // A body with no length, or of 2000000 bytes or more, is not read and is treated as
            // empty. The loop repeats because one read may return fewer than len bytes.
            if (len > 0 && len < 2000000) {
                body = new byte[len];
                int off = 0, n;
                while (off < len && (n = in.read(body, off, len - off)) >= 0) off += n;
            }
            String path = full.split("\\?")[0];
            Map<String, String> q = query(full);
            Resp r = method.equals("POST") && origin != null && !origin.equals("http://" + host)   // 别的网站的页面不能写入配置和进度
                    ? new Resp(404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8")) : route(method, path, q, new String(body, "UTF-8"));
            write(c, r);
        } catch (Throwable t) {
            // Any throwable, including one from route, is answered with 500 and the exception
            // text. If the socket is already broken, this write fails silently.
            try { write(c, new Resp(500, "text/plain; charset=utf-8", ("ERR " + t).getBytes("UTF-8"))); } catch (Exception ignore) {}
        } finally {
            try { c.close(); } catch (Exception ignore) {}
        }
    }

    private static final class Resp { int code; String type; byte[] data; Resp(int c, String t, byte[] d){ code=c; type=t; data=d; } }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0) {
            if (ch == '\n') break;
            if (ch != '\r') bo.write(ch);
        }
        // Returns null only when the stream ends before any byte. CR bytes are dropped, so both
        // CRLF and bare LF lines work.
        if (ch < 0 && bo.size() == 0) return null;
        return new String(bo.toByteArray(), "UTF-8");
    }

    private static void write(Socket c, Resp r) throws IOException {
        // Only 200 and 404 get their own status text; every other code is sent as 500.
        String status = r.code == 200 ? "200 OK" : (r.code == 404 ? "404 Not Found" : "500 Error");
        StringBuilder hb = new StringBuilder();
        hb.append("HTTP/1.1 ").append(status).append("\r\n")
          .append("Content-Type: ").append(r.type).append("\r\n")
          .append("Content-Length: ").append(r.data.length).append("\r\n")
          .append("Cache-Control: no-store\r\n")
          .append("Connection: close\r\n\r\n");
        OutputStream o = c.getOutputStream();
        o.write(hb.toString().getBytes("UTF-8"));
        o.write(r.data);
        o.flush();
    }

    private static Map<String, String> query(String full) {
        Map<String, String> m = new HashMap<String, String>();
        int i = full.indexOf('?');
        if (i < 0) return m;
        // A pair without '=' maps to an empty value, a pair that fails to decode is skipped, and a
        // repeated key keeps its last value.
        for (String kv : full.substring(i + 1).split("&")) {
            int j = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(j < 0 ? kv : kv.substring(0, j), "UTF-8");
                String v = j < 0 ? "" : URLDecoder.decode(kv.substring(j + 1), "UTF-8");
                m.put(k, v);
            } catch (Exception ignore) {}
        }
        return m;
    }

    private static Resp ok(String json, String type) { return new Resp(200, type, json.getBytes(StandardCharsets.UTF_8)); }

    // ── 路由 ──
    private Resp asset(String name, String type) throws IOException {
        InputStream is = ctx.getAssets().open(name);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close();
        return new Resp(200, type, bo.toByteArray());
    }

    private Resp route(String method, String path, Map<String, String> q, String body) throws Exception {
        if (path.equals("/") || path.equals("/index.html") || path.equals("/reader.html"))
            return asset("reader.html", "text/html; charset=utf-8");
        if (path.equals("/config") || path.equals("/config.html"))
            return asset("config.html", "text/html; charset=utf-8");
        if (path.equals("/favicon.ico")) return new Resp(404, "text/plain", new byte[0]);

        if (path.equals("/api/cfg")) {
            // Clearing the cache and lastError makes the next listing use the newly saved
            // settings.
            if (method.equals("POST")) { Cfg.set(ctx, new JSONObject(body)); bookCache=""; lastError=""; return ok("{\"ok\":true}", "application/json; charset=utf-8"); }
            return ok(Cfg.get(ctx).toString(), "application/json; charset=utf-8");
        }
        if (path.equals("/api/status"))  return ok(statusJson(), "application/json; charset=utf-8");
        if (path.equals("/api/books"))   return ok(booksJson(true), "application/json; charset=utf-8");
        if (path.equals("/api/refresh")) { bookCache = ""; return ok(booksJson(false), "application/json; charset=utf-8"); }
        if (path.equals("/api/book"))    return ok(bookJson(q.get("path")), "application/json; charset=utf-8");
        if (path.equals("/api/test"))    return ok(testJson(), "application/json; charset=utf-8");
        if (path.equals("/api/ip"))      return ok("{\"ip\":\"" + localIp() + "\"}", "application/json; charset=utf-8");
        if (path.equals("/api/progress")) {
            // Expects a body like {"path":"...","v":{...}}. A missing v is stored as an empty
            // object, and a missing path becomes "" through optString.
            if (method.equals("POST")) { JSONObject o = new JSONObject(body); Cfg.setProgress(ctx, o.optString("path"), o.optJSONObject("v") != null ? o.optJSONObject("v") : new JSONObject()); return ok("{\"ok\":true}", "application/json; charset=utf-8"); }
            return ok(Cfg.progress(ctx, q.get("path")).toString(), "application/json; charset=utf-8");
        }
        return new Resp(404, "text/plain; charset=utf-8", "not found".getBytes("UTF-8"));
    }

    private String statusJson() {
        try {
            JSONObject c = Cfg.get(ctx);
            JSONObject o = new JSONObject();
            o.put("app", "BrivorioTV"); o.put("version", "1.0");
            o.put("ip", localIp()); o.put("port", port);
            o.put("proto", Nas.proto(c)); o.put("host", Nas.host(c));
            // For smb the source field shows Smb.display; for other protocols it repeats the host.
            o.put("source", Nas.proto(c).equals("smb") ? Smb.display(c) : Nas.host(c));
            o.put("configured", Nas.configured(c));
            o.put("error", lastError);
            return o.toString();
        } catch (Throwable t) { return "{\"error\":" + JSONObject.quote(String.valueOf(t)) + "}"; }
    }

    private String booksJson(boolean useCache) {
        // The cached text is reused for 60000 ms after it was built. Error replies are never
        // cached, so a failure is retried on the next call.
        if (useCache && !bookCache.isEmpty() && System.currentTimeMillis() - bookCacheAt < 60000) return bookCache;
        try {
            JSONObject c = Cfg.get(ctx);
            // An unconfigured source returns a fixed message and leaves lastError and the cache
            // untouched.
            if (!Nas.configured(c)) return "{\"configured\":false,\"items\":[],\"msg\":\"尚未配置 NAS\"}";
            List<Nas.Book> bs = Nas.list(ctx);
            JSONObject out = new JSONObject();
            out.put("configured", true); out.put("count", bs.size());
            JSONArray a = new JSONArray();
            for (Nas.Book b : bs) {
                JSONObject o = new JSONObject();
                o.put("name", b.name); o.put("path", b.path); o.put("size", b.size); o.put("nas", true);
                a.put(o);
            }
            out.put("items", a);
            lastError = "";
            bookCache = out.toString(); bookCacheAt = System.currentTimeMillis();
            return bookCache;
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            return "{\"configured\":true,\"items\":[],\"error\":" + JSONObject.quote(lastError) + "}";
        }
    }

    private String testJson() {
        // Forces a fresh listing so that lastError and bookCache reflect the current settings
        // before they are inspected below.
        booksJson(false);   // populate lastError / cache
        try {
            JSONObject c = Cfg.get(ctx);
            JSONObject o = new JSONObject();
            o.put("proto", Nas.proto(c));
            o.put("url", Nas.proto(c).equals("local") ? "(本机目录)" : Nas.baseUrl(c));
            // If the source is unconfigured and no error is pending, the cache is empty. The
            // unconfigured reply is then parsed, which gives ok true with count 0.
            if (lastError.isEmpty()) { JSONObject r = new JSONObject(bookCache.isEmpty() ? booksJson(false) : bookCache);
                o.put("ok", true); o.put("count", r.optInt("count", 0));
                JSONArray items = r.optJSONArray("items"); if (items != null && items.length() > 0) o.put("sample", items.getJSONObject(0).optString("name")); }
            else { o.put("ok", false); o.put("error", lastError); }
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(t)) + "}";
        }
    }

    private String bookJson(String path) {
        try {
            if (path == null || path.isEmpty()) throw new IOException("缺少 path 参数");
            // Each request reads the whole file, decodes it and splits it again; nothing here is
            // cached.
            byte[] raw = Nas.read(ctx, path);
            String text = BookText.decode(raw);
            String title = Nas.titleOf(path);
            List<BookText.Chapter> cs = BookText.split(title, text);
            JSONObject out = new JSONObject();
            // bytes is the raw file length; chars is the decoded length in UTF-16 units.
            out.put("title", title); out.put("bytes", raw.length); out.put("chars", text.length());
            JSONArray a = new JSONArray();
            for (BookText.Chapter c : cs) { JSONObject o = new JSONObject(); o.put("name", c.name); o.put("text", c.text); a.put(o); }
            out.put("chapters", a);
            lastError = "";
            return out.toString();
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            return "{\"error\":" + JSONObject.quote(lastError) + "}";
        }
    }

    public static String localIp() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface ni = ifs.nextElement();
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception ignore) {}
        return "127.0.0.1";
    }
}
