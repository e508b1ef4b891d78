/*
 * Runs real servers on loopback for each kind of source. The local source reads the temp folder
 * directly, embedded Tomcat serves WebDAV and HTML listings, Apache FtpServer serves FTP, and a
 * system smbd serves SMB. listsAndReads then checks, through the app's API, that only the two .txt
 * books are listed, in the order 三国 then 水+浒, and that their title and chapters read back. setUp
 * starts the app and fills a fresh temp folder, including a .jpg that must be skipped. Each server
 * is stopped in finally. One test also checks that HTTP credentials go only to the configured
 * host.
 */
package cn.brivorio.tv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 每种书源：测试在回环地址上启动真实服务器，经 /api/cfg 配置后 /api/books 列出 .txt、/api/book 读出章节。 */
@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /**
     * Two chapter heads, so split must return exactly two chapters.
     */
    private static final String BOOK = "第一章 出发\n天亮了。\n第二章 到达\n天黑了。\n";
    private ActivityController<MainActivity> app;
    private File dir;

    @Before public void setUp() throws Exception {
        app = Api.start();
        dir = Files.createTempDirectory("books").toFile();
        // Passing false to ownerOnly grants read and traverse rights to every user, not just the
        // owner.
        dir.setReadable(true, false); dir.setExecutable(true, false);   // smbd 以 guest（nobody）读取
        write("三国.txt", BOOK);
        write("水+浒.txt", "短文。");   // 名字里的加号要原样保留
        write("封面.jpg", "not a book");
    }

    @After public void tearDown() { app.pause().stop().destroy(); }

    private void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Each file is made world-readable too, for the same guest reader.
        f.setReadable(true, false);
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that number for
     * the FTP listener.
     */
    private static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    /** 配置书源，检查书目只有两本 .txt，读出《水+浒》的书名和《三国》的两章 */
    private static void listsAndReads(String cfg) throws Exception {
        Api.post("/api/cfg", cfg);
        JSONObject books = Api.json("/api/books");
        JSONArray items = books.getJSONArray("items");
        assertEquals(books.toString(), 2, items.length());
        assertEquals("三国", items.getJSONObject(0).getString("name"));
        assertEquals("水+浒", items.getJSONObject(1).getString("name"));
        // The path returned in the listing is passed back unchanged to /api/book.
        assertEquals("水+浒", Api.book(items.getJSONObject(1).getString("path")).getString("title"));
        JSONObject book = Api.book(items.getJSONObject(0).getString("path"));
        JSONArray chapters = book.getJSONArray("chapters");
        assertEquals(book.toString(), 2, chapters.length());
        assertEquals("第二章 到达", chapters.getJSONObject(1).getString("name"));
        // The chapter text excludes its heading line.
        assertEquals("天黑了。", chapters.getJSONObject(1).getString("text"));
    }

    @Test public void local() throws Exception {
        listsAndReads(new JSONObject().put("proto", "local").put("path", dir.getPath()).toString());
    }

    private Tomcat tomcat() throws Exception {
        Tomcat t = new Tomcat();
        t.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets Tomcat choose; the real port is read from the connector once it has started.
        t.setPort(0);
        // Binds the connector to loopback only.
        t.getConnector().setProperty("address", "127.0.0.1");
        // Both contexts use the same temp folder as their document base, so the WebDAV and HTML
        // listings show the same files.
        Context dav = t.addContext("/dav", dir.getPath());
        Tomcat.addServlet(dav, "dav", new WebdavServlet()).addInitParameter("listings", "true");   // PROPFIND 要求开启
        dav.addServletMappingDecoded("/*", "dav");
        Context web = t.addContext("/web", dir.getPath());
        Tomcat.addServlet(web, "default", new DefaultServlet()).addInitParameter("listings", "true");
        // DefaultServlet with listings enabled renders the HTML directory pages read by the http
        // source.
        web.addServletMappingDecoded("/", "default");
        t.start();
        return t;
    }

    /** WebDAV（/dav/，PROPFIND）与 HTML 目录页（/web/）都由同一个 Tomcat 提供 */
    private void viaTomcat(String proto, String path) throws Exception {
        Tomcat t = tomcat();
        try {
            // getLocalPort is only valid here because tomcat() has already started the server.
            listsAndReads(new JSONObject().put("proto", proto).put("host", "127.0.0.1")
                    .put("port", t.getConnector().getLocalPort()).put("path", path).toString());
        } finally { t.stop(); t.destroy(); }
    }

    @Test public void webdav() throws Exception { viaTomcat("webdav", "/dav/"); }

    @Test public void httpListing() throws Exception { viaTomcat("http", "/web/"); }

    /** 账号只发给配置的服务器：指向别的主机的书不带 Authorization */
    @Test public void httpSendsCredentialsOnlyToConfiguredHost() throws Exception {
        Tomcat t = tomcat();
        final List<String> seen = new ArrayList<String>();
        // A valve on the host pipeline sees every request before the servlets. It records the
        // server name from the Host header and the Authorization header, then passes the request
        // on.
        t.getHost().getPipeline().addValve(new ValveBase() {
            @Override public void invoke(Request req, Response resp) throws IOException, ServletException {
                seen.add(req.getServerName() + " " + req.getHeader("Authorization"));
                getNext().invoke(req, resp);
            }
        });
        try {
            int port = t.getConnector().getLocalPort();
            Api.post("/api/cfg", new JSONObject().put("proto", "http").put("host", "127.0.0.1").put("port", port)
                    .put("path", "/web/").put("user", "u").put("pass", "p").toString());
            Api.json("/api/books");
            Api.book("http://localhost:" + port + "/web/三国.txt");
            assertEquals(Arrays.asList("127.0.0.1 Basic dTpw", "localhost null"), seen);
        } finally { t.stop(); t.destroy(); }
    }

    @Test public void ftpWithEmptyUserLogsInAnonymously() throws Exception {
        FtpServerFactory f = new FtpServerFactory();
        ListenerFactory l = new ListenerFactory();
        // The port is fixed before the listener is built, since FtpServer is given an explicit
        // port here.
        int port = freePort();
        l.setServerAddress("127.0.0.1");
        l.setPort(port);
        f.addListener("default", l.createListener());
        // Only an anonymous user exists, rooted at the book folder, so the empty user in the
        // config must log in as anonymous for the listing to work.
        BaseUser anon = new BaseUser();
        anon.setName("anonymous");
        anon.setHomeDirectory(dir.getPath());
        f.getUserManager().save(anon);
        FtpServer s = f.createServer();
        s.start();
        try {
            listsAndReads(new JSONObject().put("proto", "ftp").put("host", "127.0.0.1").put("port", port)
                    .put("path", "/").put("user", "").toString());
        } finally { s.stop(); }
    }

    @Test public void smbGuestShare() throws Exception {
        File run = Files.createTempDirectory("samba").toFile();
        // smbd listens on port 4450 on the loopback interface only, and unknown users are mapped
        // to guest.
        String conf = "[global]\nsmb ports = 4450\ninterfaces = lo\nbind interfaces only = yes\n"
                + "map to guest = Bad User\nserver role = standalone server\n";
        // Gives smbd its own pid, lock, state, cache and private directories under the temp run
        // folder.
        for (String d : new String[]{"pid", "lock", "state", "cache", "private"}) {
            new File(run, d).mkdir();
            conf += d + " directory = " + new File(run, d) + "\n";
        }
        conf += "[share]\npath = " + dir + "\nguest ok = yes\nread only = yes\n";
        File cf = new File(run, "smb.conf");
        Files.write(cf.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // -F keeps smbd in the foreground as this child process, so destroy stops it; -s points it
        // at the generated config. Its output goes to smbd.log.
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", cf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(run, "smbd.log")).start();
        try {
            // Polls up to 100 times at 100 ms, about ten seconds, until port 4450 accepts a
            // connection. If it never does, the loop ends and listsAndReads fails.
            for (int i = 0; i < 100; i++) {
                try { new Socket("127.0.0.1", 4450).close(); break; } catch (Exception e) { Thread.sleep(100); }
            }
            // SMB is configured only through a UNC string that carries the host, port and share
            // name.
            listsAndReads(new JSONObject().put("proto", "smb").put("unc", "\\\\127.0.0.1:4450\\share").toString());
        } finally { smbd.destroy(); smbd.waitFor(); }
    }
}
