/*
 * Turns raw book bytes into a string, then into named chapters. decode chooses a charset from a
 * byte-order mark, otherwise strict UTF-8, otherwise GB18030. split normalises line endings and
 * cuts the text between heading lines matched by HEAD. When fewer than two headings match, it cuts
 * fixed-size blocks instead. tidy cleans every piece.
 */
package cn.brivorio.tv;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** TXT 解码 + 智能分章（零第三方依赖）。
 *  编码自动识别：BOM → UTF-8/UTF-16 → 严格 UTF-8 → 回退 GB18030。
 *  分章：行首「第…章/回/节…」「Chapter N」或「卷…」判章节头；少于两个章节头时不分章。
 *  无法切分时按约 3500 字强制分块。 */
public final class BookText {
    /**
     * Multiline mode anchors ^ and $ at each line. Group 1 is the heading without its leading
     * spaces, tabs or ideographic spaces. Each alternative allows at most 40 trailing characters,
     * so long prose lines are not taken as headings.
     */
    private static final Pattern HEAD = Pattern.compile(
        "(?m)^[ \\t\\u3000]*(第[零〇一二三四五六七八九十百千万两0-9]{1,12}[章节回卷部篇集话][^\\r\\n]{0,40}|Chapter[ \\t]+\\d+[^\\r\\n]{0,40}|卷[零〇一二三四五六七八九十百千0-9]{1,6}[^\\r\\n]{0,40})[ \\t]*$",
        Pattern.CASE_INSENSITIVE);

    /** 字节 → 文本（GB18030 不可用时退回 UTF-8）。*/
    public static String decode(byte[] b) {
        if (b == null || b.length == 0) return "";
        // BOM 优先
        if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
        if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        // 无 BOM：UTF-8 严格校验（GBK/GB18030 的高位字节在 UTF-8 下基本非法 → 落到回退）
        try {
            // REPORT makes the decoder throw on any invalid sequence instead of substituting
            // characters, which sends non-UTF-8 bytes on to the GB18030 branch.
            CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
            return d.decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception ignore) {}
        try { return new String(b, "GB18030"); }
        catch (Exception e) { return new String(b, StandardCharsets.UTF_8); }
    }

    public static final class Chapter {
        public final String name;
        public final String text;
        public Chapter(String name, String text){ this.name = name; this.text = text; }
    }

    public static List<Chapter> split(String title, String raw) {
        // Every line ending becomes \n so HEAD's $ and tidy's newline rules see one style;
        // "a\r\nb\rc" becomes "a\nb\nc".
        String text = raw.replace("\r\n", "\n").replace('\r', '\n').replace('\u00A0', ' ');
        List<Chapter> out = new ArrayList<Chapter>();
        Matcher m = HEAD.matcher(text);
        List<int[]> marks = new ArrayList<int[]>();   // [start(行首), headEnd(行尾)]
        List<String> names = new ArrayList<String>();
        // Headings after the first 2000 are not collected and stay inside the last chapter's text.
        while (m.find() && marks.size() < 2000) {
            marks.add(new int[]{ m.start(), m.end() });
            names.add(m.group(1).trim());
        }
        if (marks.size() >= 2) {
            // Text before the first heading is kept as a preface only when it is longer than 200
            // characters after trimming; otherwise it is dropped.
            String pre = text.substring(0, marks.get(0)[0]).trim();
            if (pre.length() > 200) out.add(new Chapter("序章 / 前言", tidy(pre)));
            for (int i = 0; i < marks.size(); i++) {
                // The body runs from the end of this heading line to the start of the next
                // heading, so the heading is not repeated in the text.
                int s = marks.get(i)[1];
                int e = (i + 1 < marks.size()) ? marks.get(i + 1)[0] : text.length();
                String body = tidy(text.substring(s, e));
                out.add(new Chapter(names.get(i), body.isEmpty() ? "（本章暂无内容）" : body));
            }
        } else {
            // 无可靠章节标记 → 按约 3500 字强制分块
            final int block = 3500;
            int n = 0;
            // For example, 8000 characters give sections 1 to 3 covering 0–3500, 3500–7000 and
            // 7000–8000.
            for (int i = 0; i < text.length(); i += block) {
                n++;
                out.add(new Chapter("第 " + n + " 节",
                    tidy(text.substring(i, Math.min(text.length(), i + block)))));
            }
            // Only an empty normalised text reaches this line, producing one chapter named after
            // the title.
            if (out.isEmpty()) out.add(new Chapter(title, "（空文件）"));
        }
        return out;
    }

    private static String tidy(String s) {
        return s.replaceAll("[ \\t]+\\n", "\n")
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
