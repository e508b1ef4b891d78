/*
 * Checks BookText decoding and chapter splitting. decode must handle a UTF-8 BOM, a UTF-16LE BOM,
 * plain UTF-8 and GB18030. split must find Chinese and English chapter heads, keep a preface only
 * when it is longer than 200 characters, and fill empty chapters with a placeholder. With fewer
 * than two heads it falls back to fixed-size numbered blocks.
 */
package cn.brivorio.tv;

import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class BookTextTest {
    private static final String TEXT = "第一章 风起\n天下大势。";

    /**
     * Returns the BOM bytes followed by the body bytes in a new array.
     */
    private static byte[] withBom(byte[] bom, byte[] body) {
        byte[] b = new byte[bom.length + body.length];
        System.arraycopy(bom, 0, b, 0, bom.length);
        System.arraycopy(body, 0, b, bom.length, body.length);
        return b;
    }

    @Test public void decodesBomsStrictUtf8AndGb18030() {
        assertEquals(TEXT, BookText.decode(withBom(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, TEXT.getBytes(StandardCharsets.UTF_8))));
        assertEquals(TEXT, BookText.decode(withBom(new byte[]{(byte) 0xFF, (byte) 0xFE}, TEXT.getBytes(StandardCharsets.UTF_16LE))));
        assertEquals(TEXT, BookText.decode(TEXT.getBytes(StandardCharsets.UTF_8)));
        // GB18030 bytes for this text are not valid UTF-8, so decode must detect that and fall
        // back rather than return garbled characters.
        assertEquals(TEXT, BookText.decode(TEXT.getBytes(Charset.forName("GB18030"))));
    }

    @Test public void splitsAtChapterHeadsWithLongPreface() {
        String preface = "序".repeat(201);
        // Expected result: a 201-character preface becomes its own chapter. The indented English
        // head is trimmed, and the final head with no body gets the placeholder text.
        List<BookText.Chapter> cs = BookText.split("书", preface + "\n第一回 甲\n一\n  Chapter 2 Two\n二\n第十二章 丙\n");
        assertEquals(4, cs.size());
        assertEquals("序章 / 前言", cs.get(0).name);
        assertEquals(preface, cs.get(0).text);
        assertEquals("第一回 甲", cs.get(1).name);
        assertEquals("一", cs.get(1).text);
        assertEquals("Chapter 2 Two", cs.get(2).name);
        assertEquals("（本章暂无内容）", cs.get(3).text);
    }

    @Test public void shortPrefaceIsDropped() {
        // Exactly 200 preface characters are dropped, which puts the cutoff above 200.
        List<BookText.Chapter> cs = BookText.split("书", "序".repeat(200) + "\n第1章 甲\n一\n第2章 乙\n二");
        assertEquals(2, cs.size());
        assertEquals("第1章 甲", cs.get(0).name);
    }

    @Test public void fewerThanTwoHeadsGivesBlocks() {
        // Seven heading characters plus 7000 body characters exceed two 3500-character blocks, so
        // a third block, named 第 3 节, is needed.
        List<BookText.Chapter> cs = BookText.split("书", "第一章 唯一\n" + "字".repeat(7000));
        assertEquals(3, cs.size());
        assertEquals("第 3 节", cs.get(2).name);
        assertEquals(3500, cs.get(1).text.length());
        // Empty text still yields one chapter, named after the book.
        assertEquals("书", BookText.split("书", "").get(0).name);
    }
}
