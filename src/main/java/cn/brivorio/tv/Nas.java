/*
 * Reads the configuration from Cfg and, by its proto field, lists .txt books and reads their bytes
 * from a local folder, an SMB share (through Smb), an FTP server (through Ftp), a WebDAV server or
 * a plain HTTP directory page. list returns Book entries sorted by name, and each path is the
 * token read takes back: an absolute file path for local, a bare file name for SMB and FTP, an
 * absolute URL for WebDAV and HTTP. read takes the protocol from the configuration at call time,
 * so a path from list works only while the configuration names the same source. WebDAV and HTTP
 * both go through fetch.
 */
package cn.brivorio.tv;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** NAS 访问门面：根据配置的协议（local / webdav / smb / ftp / http）列出目录、抓取文本文件 */
public final class Nas {
    private Nas() {}

    /**
     * Defaults to webdav; lower-cased so "SMB" and "smb" match alike.
     */
    public static String proto(JSONObject c) { return c.optString("proto", "webdav").toLowerCase(); }
    public static String host(JSONObject c)  { return c.optString("host", "").trim(); }
    public static String user(JSONObject c)  { return c.optString("user", ""); }
    public static String pass(JSONObject c)  { return c.optString("pass", ""); }
    public static String path(JSONObject c)  { String p = c.optString("path", "/"); return (p == null || p.isEmpty()) ? "/" : p; }
    public static boolean ssl(JSONObject c)  { return c.optBoolean("ssl", false); }
    /**
     * A positive port in the configuration wins. Otherwise the protocol decides: smb 445, ftp 21,
     * webdav 5005 or 443 with ssl, anything else 80 or 443. Example: proto=webdav, ssl=false,
     * port=0 gives 5005.
     */
    public static int port(JSONObject c) {
        int p = c.optInt("port", 0);
        if (p > 0) return p;
        String pr = proto(c);
        if (pr.equals("smb")) return 445;
        if (pr.equals("ftp")) return 21;
        return pr.equals("webdav") ? (ssl(c) ? 443 : 5005) : (ssl(c) ? 443 : 80);
    }

    /** 是否已具备最小可用配置 */
    public static boolean configured(JSONObject c) {
        // local needs nothing; smb needs unc or path because Smb.uncToUrl falls back from one to
        // the other; every other protocol needs a host.
        String pr = proto(c);
        if (pr.equals("local")) return true;
        if (pr.equals("smb")) {
            return !c.optString("unc", "").isEmpty() || !c.optString("path", "").isEmpty();
        }
        return !host(c).isEmpty();
    }

    /** 目录的基础 URL（smb 时为展示用的 UNC 根） */
    public static String baseUrl(JSONObject c) {
        if (proto(c).equals("smb")) return Smb.display(c);
        String h = host(c);
        String p = path(c);
        if (!p.startsWith("/")) p = "/" + p;
        if (!p.endsWith("/")) p = p + "/";
        String scheme = ssl(c) ? "https" : "http";
        if (h.indexOf(':') >= 0) return scheme + "://" + h + p;
        return scheme + "://" + h + ":" + port(c) + p;
    }

    private static String b64(String s) throws Exception {
        return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** URL 中的非 ASCII 字符转义（ASCII 原样保留），避免 HttpURLConnection 抛异常 */
    public static String safeUrl(String u) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < u.length(); i++) {
            char ch = u.charAt(i);
            // ASCII passes untouched, including '%' and spaces; each non-ASCII char becomes its
            // UTF-8 bytes as %XX escapes, three for a typical CJK character.
            if (ch < 0x80) sb.append(ch);
            else {
                try { sb.append(URLEncoder.encode(String.valueOf(ch), "UTF-8")); }
                catch (Exception e) { sb.append(ch); }
            }
        }
        return sb.toString();
    }

    /** 带 Basic 认证发起请求并返回 body 字节 */
    public static byte[] fetch(String url, JSONObject c, String method, String body) throws Exception {
        // Escaped here, so callers can pass URLs straight from list or from the configuration.
        url = safeUrl(url);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try { con.setRequestMethod(method); }
        catch (ProtocolException e) {   // PROPFIND 不在 HttpURLConnection 的方法白名单里：直接写入 method 字段
            Field f = HttpURLConnection.class.getDeclaredField("method");
            f.setAccessible(true);
            f.set(con, method);
        }
        // Connect timeout 8 s, read timeout 25 s; either failure propagates as an exception.
        con.setConnectTimeout(8000);
        con.setReadTimeout(25000);
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("User-Agent", "BrivorioTV/1.0");
        String u = user(c);
        if (!u.isEmpty()) {
            URL to = con.getURL(), own = new URL(safeUrl(baseUrl(c)));   // 账号只发给配置的服务器
            if (to.getProtocol().equals(own.getProtocol()) && to.getHost().equalsIgnoreCase(own.getHost())
                    && (to.getPort() < 0 ? to.getDefaultPort() : to.getPort()) == (own.getPort() < 0 ? own.getDefaultPort() : own.getPort()))
                con.setRequestProperty("Authorization", "Basic " + b64(u + ":" + pass(c)));
        }
        // Depth 1 asks for the directory itself and its direct children only.
        if ("PROPFIND".equals(method)) {
            con.setRequestProperty("Depth", "1");
            con.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        }
        try {
            if (body != null) {
                con.setDoOutput(true);
                OutputStream os = con.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = con.getResponseCode();
            // Error bodies come from getErrorStream, which can be null; they are read in full and
            // then dropped when the IOException below is thrown.
            InputStream is = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[16384];
                int n;
                try { while ((n = is.read(buf)) > 0) bo.write(buf, 0, n); }
                finally { is.close(); }
            }
            // The message carries status and URL, such as "HTTP 401" followed by the request URL.
            if (code >= 400) throw new IOException("HTTP " + code + "  " + url);
            return bo.toByteArray();
        } finally { con.disconnect(); }   // 读取中断时也断开连接
    }

    /**
     * What path holds depends on the protocol that listed it; size stays 0 for WebDAV and HTTP
     * entries, which are taken from hrefs alone.
     */
    public static final class Book {
        public String name;   // 显示用书名（已去掉 .txt）
        public String path;   // 抓取用路径
        public long size;
    }

    /** 列出目录里的书（.txt） */
    public static List<Book> list(Context ctx) throws Exception {
        JSONObject c = Cfg.get(ctx);
        String pr = proto(c);
        List<Book> out = new ArrayList<Book>();
        if (pr.equals("local")) {
            out = localList(ctx, c);
        } else if (pr.equals("smb")) {
            for (Smb.Item it : Smb.list(c)) {
                Book b = new Book();
                b.name = it.name;
                b.path = it.file; // 共享目录内的文件名，读取时按当前配置定位
                b.size = it.size;
                out.add(b);
            }
        } else if (pr.equals("ftp")) {
            // A new connection is opened per call and closed in the finally block even when
            // listing fails.
            Ftp f = new Ftp(host(c), port(c), user(c), pass(c), path(c));
            f.open();
            try {
                for (Ftp.Item it : f.list()) {
                    Book b = new Book();
                    // Drops the last four characters as the extension; path keeps the full name
                    // for Ftp.get.
                    b.name = it.name.substring(0, it.name.length() - 4);
                    b.path = it.name;
                    b.size = it.size;
                    out.add(b);
                }
            } finally {
                f.close();
            }
        } else {
            String u = baseUrl(c);
            byte[] data;
            if (pr.equals("webdav")) {
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<d:propfind xmlns:d=\"DAV:\"><d:prop>"
                        + "<d:displayname/><d:getcontentlength/><d:resourcetype/>"
                        + "</d:prop></d:propfind>";
                // Only the href elements of the reply are used by parseListing; the requested
                // properties are not read.
                data = fetch(u, c, "PROPFIND", xml);
            } else {
                data = fetch(u, c, "GET", null); // 标准 HTML 目录页
            }
            // u is passed as the base so relative hrefs resolve against the listed directory.
            out = parseListing(new String(data, "UTF-8"), u, pr);
        }
        // Sorting happens after each source's own cap of 300 entries, where one applies, so the
        // cap keeps the first entries the server returned, not the first by name.
        Collections.sort(out, new Comparator<Book>() {
            public int compare(Book a, Book b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return out;
    }

    /** 从 HTML 目录页 / WebDAV PROPFIND 响应中提取 .txt */
    private static List<Book> parseListing(String html, String base, String pr) {
        List<Book> out = new ArrayList<Book>();
        List<String> hrefs = new ArrayList<String>();
        if (pr.equals("webdav")) {
            // The namespace prefix is optional, so <d:href>, <D:href> and <href> all match.
            Matcher m = Pattern.compile(
                    "<(?:[A-Za-z0-9_]+:)?href[^>]*>([^<]+)</(?:[A-Za-z0-9_]+:)?href\\s*>",
                    Pattern.CASE_INSENSITIVE).matcher(html);
            while (m.find()) hrefs.add(m.group(1).trim());
        } else {
            // For HTML, any href attribute in single or double quotes counts.
            Matcher m = Pattern.compile("href\\s*=\\s*[\"']([^\"']+)[\"']",
                    Pattern.CASE_INSENSITIVE).matcher(html);
            while (m.find()) hrefs.add(m.group(1).trim());
        }
        Set<String> seen = new HashSet<String>();
        for (String h : hrefs) {
            // Fragments, query-only links and mailto links never name a file.
            if (h.startsWith("#") || h.startsWith("?") || h.startsWith("mailto:")) continue;
            String abs = absolutize(base, h);
            String dec;
            // '+' is protected as %2B so it decodes to a literal plus, not a space. The decoded
            // form is used only for the name; path keeps the encoded absolute URL.
            try { dec = URLDecoder.decode(abs.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { dec = abs; }
            String leaf = dec.substring(dec.lastIndexOf('/') + 1);
            // At least five characters, so a leaf of just ".txt" (four) never makes an empty name.
            if (leaf.length() < 5) continue;
            if (!leaf.toLowerCase().endsWith(".txt")) continue;
            String name = leaf.substring(0, leaf.length() - 4);
            // Duplicates are dropped by name; the first href seen wins.
            if (seen.contains(name)) continue;
            seen.add(name);
            Book b = new Book();
            b.name = name;
            b.path = abs;
            b.size = 0;
            out.add(b);
            if (out.size() >= 300) break;
        }
        return out;
    }

    private static String absolutize(String base, String href) {
        if (href.startsWith("http://") || href.startsWith("https://")) return href;
        try { return new URL(new URL(base), href).toString(); }
        catch (Exception e) { return base + href; }
    }

    /** 列出本地目录（path=绝对路径，留空=应用外部目录） */
    private static List<Book> localList(Context ctx, JSONObject c) {
        List<Book> out = new ArrayList<Book>();
        String p = c.optString("path", "");
        // An empty path means the app's external files directory, which can be null when storage
        // is unavailable; that yields an empty list.
        File dir = p.isEmpty() ? ctx.getExternalFilesDir(null) : new File(p);
        if (dir == null || !dir.isDirectory()) return out;
        File[] fs = dir.listFiles();
        // listFiles returns null on an I/O error or a missing permission.
        if (fs == null) return out;
        for (File f : fs) {
            String n = f.getName();
            // Only regular files in this folder count, matched case-insensitively on .txt;
            // subfolders are not searched.
            if (!f.isFile() || !n.toLowerCase().endsWith(".txt")) continue;
            Book b = new Book();
            b.name = n.substring(0, n.length() - 4);
            b.path = f.getAbsolutePath();
            b.size = f.length();
            out.add(b);
        }
        return out;
    }

    /** 抓取一本书的原始字节（本地文件/WebDAV/SMB/FTP/HTTP） */
    public static byte[] read(Context ctx, String relOrUrl) throws Exception {
        // Empty input fails before the configuration is even read.
        if (relOrUrl == null || relOrUrl.isEmpty()) throw new IOException("缺少文件路径");
        JSONObject c = Cfg.get(ctx);
        String pr = proto(c);
        if (pr.equals("local")) return readFile(localFile(ctx, c, relOrUrl));
        if (pr.equals("smb")) return Smb.read(c, relOrUrl);
        if (pr.equals("ftp")) {
            Ftp f = new Ftp(host(c), port(c), user(c), pass(c), path(c));
            f.open();
            try { return f.get(relOrUrl); } finally { f.close(); }
        }
        // webdav, http and any other protocol value treat the argument as a URL and GET it.
        return fetch(relOrUrl, c, "GET", null);
    }

    /** 定位本地书文件，限定在配置的目录（留空=应用外部目录）之内 */
    private static File localFile(Context ctx, JSONObject c, String rel) throws IOException {
        String p = c.optString("path", "");
        File dir = p.isEmpty() ? ctx.getExternalFilesDir(null) : new File(p);
        if (dir == null) throw new IOException("本地目录不可用");
        // rel is taken as a path in its own right, as list stores absolute paths. Canonical paths
        // resolve ".." and symbolic links; the appended separator keeps "/books" from accepting
        // "/books2/a.txt".
        File f = new File(rel);
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) throw new IOException("文件不在书目录内");
        return f;
    }

    /**
     * The whole file is read into memory.
     */
    private static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }

    /** 由绝对 URL/相对路径推导一个可读的书名 */
    public static String titleOf(String relOrUrl) {
        String p = relOrUrl;
        try { p = URLDecoder.decode(p.replace("+", "%2B"), "UTF-8"); } catch (Exception ignore) {}
        int s = p.lastIndexOf('/');
        p = p.substring(s + 1);
        int q = p.indexOf('?');
        if (q > 0) p = p.substring(0, q);
        int d = p.lastIndexOf('.');
        if (d > 0) p = p.substring(0, d);
        return p.isEmpty() ? "未命名" : p;
    }
}
