package com.bravano.vvportal.epubx.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.bravano.vvportal.epubx.TestEpubX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EpubDocument document;
    private String prefix;

    @Before
    public void openBook() throws Exception {
        File book = TestEpubX.write(tmp.getRoot());
        prefix = TestEpubX.prefix(book);
        document = new EpubDocument(360, 640);
        assertTrue(document.openBook(book.getAbsolutePath() + "/", "", prefix, TestEpubX.KEY));
    }

    // the WebView asks for a chapter and a picture under the book's prefix: both come decrypted, the picture's
    // .webp twin before the picture itself
    @Test
    public void servesDecryptedChapterAndWebpTwinOfPicture() throws Exception {
        WebResourceResponse page = document.interceptRequest("", prefix + "/OEBPS/text/ch2.xhtml", 0);
        assertEquals("application/xhtml+xml", page.getMimeType());
        assertTrue(text(page).contains("A lighthouse keeper."));

        WebResourceResponse picture = document.interceptRequest("", prefix + "/OEBPS/images/pic.png?v=1", 0);
        assertArrayEquals(TestEpubX.WEBP, bytes(picture));
    }

    @Test
    public void pictureWithoutTwinAndRequestsOutsideTheBook() throws Exception {
        assertArrayEquals(TestEpubX.GIF, bytes(document.interceptRequest("", prefix + "/OEBPS/images/anim.gif", 0)));
        assertNull(document.interceptRequest("", "file:///elsewhere/OEBPS/images/pic.png", 0));
        assertNull(document.interceptRequest("", prefix + "/OEBPS/text/ch9.xhtml", 0));
    }

    @Test
    public void chapterTitlesAndSectionsComeFromTheBook() {
        assertEquals(3, document.getSectionCount());
        assertEquals(TestEpubX.TITLES[1], document.getChapterTitle(2));
        assertTrue(document.getSectionHtml(3).contains("The end."));
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(bytes(response), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
