package com.bravano.vvportal.epubx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.search.result.SearchResult;
import com.bravano.vvportal.epubx.search.result.SearchText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageBuilderTest {

    private static final String CHAPTER = "<html><head><title>T</title></head><body>"
            + "<p class=\"lamp\">The lamp and the LAMP.</p><img src=\"a.png\" alt=\"lamp post\"/></body></html>";

    // a shown page gets the reader's scripts and style in its head, the word marked only in the text (not in
    // tags or attributes) and the alt text wired to the bridge; the page pages are counted in gets no alt wiring
    @Test
    public void buildsShownAndCountingPages() {
        ContentCallback settings = new ContentCallback(18, 1.5F, "SIMKAI.woff2", false, 0F, 1);
        settings.setLineHeight(24F);
        String page = PageBuilder.buildPage("", "", CHAPTER, null, false, 360, 640, 1, false, false, "lamp", settings);

        int head = page.indexOf("<head>");
        assertTrue(page.indexOf("file:///android_asset/epubStyle.js") > head);
        assertTrue(page.indexOf("font-size:18px;line-height:24.0px;font-family:'SIMKAI'") > head);
        assertTrue(page.contains("src:url('SIMKAI.woff2')"));
        assertTrue(page.contains("class=\"lamp\""));
        assertEquals(2, count(page, "<span class=\"epubx_search\""));
        assertTrue(page.contains("imagelistner.showAlt("));

        String counted = PageBuilder.buildPage("", "", CHAPTER, null, false, 360, 640, 1, false, true, "", settings);
        assertFalse(counted.contains("imagelistner.showAlt("));
        assertTrue(counted.contains("column-width:360px"));
    }

    // hits are ordered chapter by chapter and, inside a chapter, in reading order; no hit gives nothing
    @Test
    public void collectsSearchHitsInReadingOrder() throws Exception {
        ArrayList<SearchResult> results = new ArrayList<>();
        PageBuilder.collectMatches(results, 3, "Three", "<body><p>lamp one</p><p>lamp two</p></body>", "Lamp");
        PageBuilder.collectMatches(results, 1, "One", "<body><p>a <b>lamp</b></p><script>lamp()</script></body>", "lamp");
        PageBuilder.collectMatches(results, 2, "Two", "<body><p>nothing here</p></body>", "lamp");
        Collections.sort(results);

        assertEquals(3, results.size());
        assertEquals(1, results.get(0).getChapterIndex());
        assertEquals("page_1", results.get(1).getPageTag());
        assertEquals("page_2", results.get(2).getPageTag());
        assertEquals("lamp two", results.get(2).getText().toString().substring(9));
        assertEquals(1, results.get(0).getText().getSpans(0, 100, ForegroundColorSpan.class).length);

        // a hit read back from its serialized form keeps its text and the marked word
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(results.get(2));
        SearchText text = ((SearchResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject()).getText();
        assertEquals(results.get(2).getText().toString(), text.toString());
        ForegroundColorSpan[] marked = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals("lamp", text.subSequence(text.getSpanStart(marked[0]), text.getSpanEnd(marked[0])).toString());
    }

    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i != -1; i = s.indexOf(part, i + 1)) n++;
        return n;
    }
}
