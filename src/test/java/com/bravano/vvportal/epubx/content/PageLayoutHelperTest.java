package com.bravano.vvportal.epubx.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.epubx.TestEpubX;
import com.bravano.vvportal.epubx.event.IntValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLayoutHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Integer> totals = new ArrayList<>();
    private EpubDocument document;

    @Before
    public void setUp() throws Exception {
        EpubXTestSupport.forgetDatabases();
        File book = TestEpubX.write(tmp.getRoot());
        document = new EpubDocument(360, 640);
        assertTrue(document.openBook(book.getAbsolutePath() + "/", "", TestEpubX.prefix(book), TestEpubX.KEY));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onTotal(IntValue total) {
        totals.add(total.getValue());
    }

    // each chapter is laid out in the hidden WebView and its width turned into pages: the ranges give the
    // book's total, which is saved and read back for the same font settings only
    @Test
    public void countsChaptersFromTheBridgeAndCachesTheRanges() throws Exception {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        PageLayoutHelper helper = new PageLayoutHelper();
        helper.setSource(false, document);
        helper.init(view, 77, null, 0, false, false, 18, 1.5F, "", 360, 640, "");
        assertEquals(0, helper.computeBookPages(77, 18, 1.5F, "", false, 3));

        helper.reloadLayout(false);
        for (int pages : new int[]{2, 5, 1}) {
            EpubXTestSupport.answerPageWidth(view, pages * 360 - 10);
        }

        assertEquals(8, (int) totals.get(0));
        assertEquals(3, helper.getSectionRecord(1).startPage);
        assertEquals(7, helper.getSectionRecord(1).endPage);
        assertEquals(5, helper.getSectionPageCount(1));

        PageLayoutHelper reopened = new PageLayoutHelper();
        EpubXTestSupport.waitFor(() -> reopened.computeBookPages(77, 18, 1.5F, "", false, 3) == 8);
        assertEquals(1, reopened.getSectionPageCount(2));
        assertEquals(0, new PageLayoutHelper().computeBookPages(77, 20, 1.5F, "", false, 3));
        assertEquals(0, new PageLayoutHelper().computeBookPages(77, 18, 1.5F, "SIMKAI.woff2", false, 3));
    }
}
