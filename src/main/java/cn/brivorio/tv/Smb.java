package cn.brivorio.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import org.json.JSONObject;

/**
 * SMB/CIFS 客户端（jcifs-ng，纯 Java）。配置项：
 * <ul>
 *   <li>unc：共享根路径，正反斜杠均可；为空时改用 path</li>
 *   <li>user：校验用户名；空 = 默认凭据</li>
 *   <li>pass：校验密码；user 留空则忽略</li>
 *   <li>domain：域，可留空</li>
 * </ul>
 */
public final class Smb {
    private Smb() {}

    /** \\host\share\a\b → smb://host/share/a/b（路径区段按 URL 编码） */
    public static String uncToUrl(JSONObject c) {
        String unc = c.optString("unc", "");
        if (unc.isEmpty()) unc = c.optString("path", "");
        // Forward slashes are accepted by turning them into backslashes before splitting.
        unc = unc.replace('/', '\\').trim();
        while (unc.startsWith("\\")) unc = unc.substring(1);
        // Blank input, or input of only slashes, ends here with an example in the message.
        if (unc.isEmpty()) throw new IllegalArgumentException("请填写 UNC 路径，例如 \\\\nas.example\\txt");
        String[] p = unc.split("\\\\");
        StringBuilder sb = new StringBuilder("smb://").append(p[0]).append("/");
        if (p.length > 1 && !p[1].isEmpty()) sb.append(enc(p[1])).append("/");
        for (int i = 2; i < p.length; i++) {
            if (!p[i].isEmpty()) sb.append(enc(p[i])).append("/");
        }
        return sb.toString();
    }

    private static String enc(String s) {
        // URLEncoder writes spaces as '+', which a URL path would read as a literal plus, so they
        // become %20: "my books" gives "my%20books".
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return s; }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); }   // 路径里的 + 是字面加号
        catch (Exception e) { return s; }
    }

    private static CIFSContext context(JSONObject c) throws Exception {
        Properties p = new Properties();
        // 强制 SMB2/SMB3，禁用 SMB1
        p.setProperty("jcifs.smb.client.enableSMB2", "true");
        p.setProperty("jcifs.smb.client.disableSMB1", "true");
        p.setProperty("jcifs.smb.client.useSMB2Negotiation", "true");
        // Timeouts in milliseconds: socket 20 s, connect 10 s, response 20 s.
        p.setProperty("jcifs.smb.client.soTimeout", "20000");
        p.setProperty("jcifs.smb.client.connTimeout", "10000");
        p.setProperty("jcifs.smb.client.responseTimeout", "20000");
        // With DFS disabled, the host and share are used as given instead of following referrals;
        // signing is not asked for by the client.
        p.setProperty("jcifs.smb.client.dfs.disabled", "true");
        p.setProperty("jcifs.smb.client.signingPreferred", "false");
        CIFSContext base = new BaseContext(new PropertyConfiguration(p));
        String user = c.optString("user", "");
        if (user.isEmpty()) return base.withDefaultCredentials(); // 未填用户名时用默认凭据
        String domain = c.optString("domain", "");
        // domain may be empty; a missing pass is sent as an empty string.
        return base.withCredentials(new NtlmPasswordAuthenticator(domain, user, c.optString("pass", "")));
    }

    public static final class Item {
        public String name;   // 去掉 .txt 的显示名
        public String file;   // 用于 read()（解码后的原始文件名）
        public long size;
    }

    public static List<Item> list(JSONObject c) throws Exception {
        SmbFile dir = new SmbFile(uncToUrl(c), context(c));
        try {
            SmbFile[] fs = dir.listFiles();
            List<Item> out = new ArrayList<Item>();
            if (fs == null) return out;
            for (SmbFile f : fs) {
                // jcifs returns directory names with a trailing '/', which is removed before the
                // .txt test.
                String name = dec(f.getName());
                if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                if (!name.toLowerCase().endsWith(".txt")) continue;
                Item it = new Item();
                it.name = name.substring(0, name.length() - 4);
                it.file = name;
                it.size = f.getContentLengthLong();
                out.add(it);
                // The listing stops at 300 matches, in server order.
                if (out.size() >= 300) break;
            }
            return out;
        } finally { dir.close(); }   // 释放共享目录的树连接
    }

    public static byte[] read(JSONObject c, String file) throws Exception {
        SmbFile dir = new SmbFile(uncToUrl(c), context(c));
        // file is the decoded name from list, resolved as a child of the share directory URL.
        SmbFile f = new SmbFile(dir, file);
        try {
            InputStream in = f.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            try { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); }
            finally { in.close(); }
            return bo.toByteArray();
        } finally { f.close(); dir.close(); }
    }

    /** 展示用 UNC 根（用户填的原样，有就回显，没有就推导） */
    public static String display(JSONObject c) {
        // With no unc this derives the URL from path, and it throws IllegalArgumentException when
        // both are empty, which reaches callers of Nas.baseUrl.
        String u = c.optString("unc", "");
        if (!u.isEmpty()) return u;
        return uncToUrl(c);
    }
}
