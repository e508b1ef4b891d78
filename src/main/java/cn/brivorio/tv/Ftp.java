/*
 * Speaks FTP over one control socket and opens a passive-mode data socket for each transfer. open
 * must run first: it reads the greeting, logs in, switches to binary and changes directory. list
 * and get each send PASV, connect to the announced address, read the data stream to its end, then
 * consume the final reply. close sends QUIT and closes the streams.
 */
package cn.brivorio.tv;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 最小 FTP 被动模式客户端（控制连接 + PASV 数据连接），只为列目录与下载 .txt。
 */
public final class Ftp {
    public static final class Item { public String name; public long size; }

    private final String host, user, pass, dir; private final int port;
    private Socket ctrl; private BufferedReader in; private OutputStream out;

    public Ftp(String host, int port, String user, String pass, String dir) {
        // A port of zero or less becomes 21, a missing user becomes anonymous, and an empty dir
        // means root, which skips CWD.
        this.host = host; this.port = (port > 0 ? port : 21);
        this.user = (user == null || user.isEmpty()) ? "anonymous" : user;
        this.pass = pass == null ? "" : pass;
        this.dir = (dir == null || dir.isEmpty() ? "/" : dir);
    }

    public void open() throws Exception {
        ctrl = new Socket();
        ctrl.connect(new InetSocketAddress(host, port), 8000);
        ctrl.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(ctrl.getInputStream(), "UTF-8"));
        out = ctrl.getOutputStream();
        read();                                     // 220 欢迎
        cmd("USER " + user);                        // 230 或 331
        cmd("PASS " + pass);                        // 230
        // An error reply here is swallowed so login still succeeds; cmd has already consumed that
        // reply.
        try { cmd("OPTS UTF8 ON"); } catch (Exception ignore) {}   // 中文目录名
        cmd("TYPE I");
        if (!"/".equals(dir)) cmd("CWD " + dir);
    }

    public void close() {
        try { cmd("QUIT"); } catch (Exception ignore) {}
        try { in.close(); } catch (Exception ignore) {}
        try { out.close(); } catch (Exception ignore) {}
        try { ctrl.close(); } catch (Exception ignore) {}
    }

    /**
     * Sends one command and reads its final reply line; a code of 400 or more becomes an
     * IOException carrying the reply text.
     */
    private String cmd(String c) throws Exception {
        out.write((c + "\r\n").getBytes("UTF-8")); out.flush();
        String r = read();                          // 跳过 "NNN-" 续行，返回终行
        if (r == null || r.length() < 3) throw new IOException("FTP 无响应: " + c);
        int code = Integer.parseInt(r.substring(0, 3));
        if (code >= 400) throw new IOException("FTP " + r.trim());
        return r;
    }

    /**
     * A reply ends at a line starting with a digit and having a space as its fourth character.
     * "230-Welcome" is skipped, while "230 OK" ends the loop. Returns null if the stream closes
     * before any line.
     */
    private String read() throws IOException {
        String line, last = null;
        while ((line = in.readLine()) != null) {
            last = line;
            if (line.length() >= 4 && line.charAt(3) == ' ' && Character.isDigit(line.charAt(0))) break;
        }
        return last;
    }

    private Socket data(String verb) throws Exception {
        String pasv = cmd("PASV");                  // 227 ... (h1,h2,h3,h4,p1,p2)
        Matcher m = Pattern.compile("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(pasv);
        if (!m.find()) throw new IOException("FTP 服务器不支持 PASV");
        String h = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        int p = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
        Socket d = new Socket();
        d.connect(new InetSocketAddress(h, p), 8000);
        d.setSoTimeout(30000);
        // Written directly rather than through cmd, because the first reply is a 1xx preliminary
        // code and the final 226 only comes after the data socket is drained.
        out.write((verb + "\r\n").getBytes("UTF-8")); out.flush();
        String r = in.readLine();                   // 1xx 预备
        if (r == null || !r.startsWith("1")) { d.close(); throw new IOException("FTP " + r); }
        return d;
    }

    public List<Item> list() throws Exception {
        Socket d = data("LIST");
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(d.getInputStream(), "UTF-8"));
            List<Item> all = new ArrayList<Item>(); String s;
            while ((s = r.readLine()) != null) all.addAll(parseLine(s));
            r.close(); d.close();
            read();                                 // 226 传输完成
            return all;
        } finally { d.close(); }                    // 出错时也关闭数据连接
    }

    public byte[] get(String name) throws Exception {
        Socket d = data("RETR " + name);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream is = d.getInputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close(); d.close();
            read();                                 // 226
            return bo.toByteArray();
        } finally { d.close(); }
    }

    /** 解析一行 LIST：Unix（rw-... size name）或 DOS（MM-DD-YY hh:mmAM  size  name）。只收 .txt 文件。*/
    private static List<Item> parseLine(String s) {
        List<Item> out = new ArrayList<Item>();
        if (s == null || s.length() < 12) return out;
        String name = null; long size = 0;
        // Unix layout: permissions, link count, owner, group, size, three date fields, then a name
        // that may contain spaces.
        Matcher mu = Pattern.compile("^\\S+\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\S+\\s+\\S+\\s+\\S+\\s+(.+)$").matcher(s);
        // DOS layout: date, time with optional AM/PM, then size or <DIR>; for <DIR> the size stays
        // 0.
        Matcher md = Pattern.compile("^\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{1,2}:\\d{2}(?:AM|PM)?\\s+(\\d+|<DIR>)\\s+(.+)$", Pattern.CASE_INSENSITIVE).matcher(s);
        if (mu.matches()) { try { size = Long.parseLong(mu.group(1)); } catch (Exception e) {} name = mu.group(2); }
        else if (md.matches()) { try { size = Long.parseLong(md.group(1)); } catch (Exception e) {} name = md.group(2); }
        // When neither layout matches, the last whitespace-separated token becomes the name and
        // size stays 0, so a name with spaces is reduced to its last word.
        if (name == null) {                          // 兜底：取最后一个空白后的字段
            String[] parts = s.trim().split("\\s+");
            name = parts[parts.length - 1];
        }
        name = name.trim();
        if (!name.toLowerCase().endsWith(".txt")) return out;  // 只留 txt
        Item it = new Item(); it.name = name; it.size = size; out.add(it);
        return out;
    }
}
