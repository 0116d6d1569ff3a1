package com.bravano.vvportal.epubx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.epubx.TestEpubX;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.epubx.menu.MenuDialog;
import com.bravano.vvportal.epubx.turning.EPubXPageFragment;
import com.bravano.vvportal.epubx.util.EpubMetrics;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EPubX2ActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File book;

    @Before
    public void setUp() throws Exception {
        EpubXTestSupport.forgetDatabases();
        book = TestEpubX.write(tmp.getRoot());
    }

    // what the loading screen hands the reader for the book on disk
    private EpubState state() {
        EpubState state = new EpubState();
        Section section = new Section();
        section.type = 77;
        section.columns = 1;
        state.section = section;
        state.bookId = 77;
        state.itemType = 77;
        state.bookPath = book.getAbsolutePath() + "/";
        state.resourcePath = "";
        state.fontPath = TestEpubX.prefix(book);
        state.stylePath = TestEpubX.KEY;
        state.contentPath = tmp.getRoot().getAbsolutePath() + "/js/";
        state.pageNo = 1;
        state.chapterIndex = 18;
        state.chapterProgress = 1.5F;
        state.fontFamily = "";
        return state;
    }

    private EPubX2Activity open(EpubState state) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPubX2Activity.class)
                .putExtra("KEY_EPUBX_STATE_DATA", state);
        ActivityController<EPubX2Activity> controller = Robolectric.buildActivity(EPubX2Activity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static EPubXPageFragment page(EPubX2Activity activity, int pageNo) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof EPubXPageFragment && f.getArguments().getInt("pageNo") == pageNo) {
                return (EPubXPageFragment) f;
            }
        }
        throw new AssertionError("no page for chapter " + pageNo);
    }

    private static void finishLoading(EPubXPageFragment page) {
        EpubXTestSupport.finishLoading(page.mDrawView);
    }

    @Test
    public void opensTheBookChapterByChapterInThePager() throws Exception {
        EPubX2Activity activity = open(state());

        assertEquals(3, activity.mViewPager.getAdapter().getCount());
        assertEquals(3, activity.epubState.menuItems.size());
        assertEquals(TestEpubX.TITLES[2], activity.epubState.menuItems.get(2).title);
        EPubXPageFragment first = page(activity, 1);
        String html = shadowOf(first.mDrawView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("The first chapter."));
        assertTrue(html.contains("file:///android_asset/zepto.js"));
        assertEquals(TestEpubX.prefix(book) + "/OEBPS/text/", shadowOf(first.mDrawView).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(TestEpubX.TITLES[0], first.mChapterNameView.getText().toString());
        // the page scripts: the app's own and zepto's, from the assets
        for (String script : new String[]{"epubStyle.js", "zepto.js", "fx.js"}) {
            activity.getAssets().open(script).close();
        }
    }

    // the hidden WebView answers each chapter's width: the total reaches the reader and, saved, comes back from
    // the cache when the book is opened again with the same settings
    @Test
    public void countsPagesOnceAndReadsThemBackOnReopening() throws Exception {
        EPubX2Activity activity = open(state());
        assertEquals(0, activity.getTotalItems());
        int width = EpubMetrics.toDp(activity, activity.epubState.screenWidth);
        for (int pages : new int[]{2, 5, 1}) {
            EpubXTestSupport.answerPageWidth(activity.webView, pages * width);
        }
        assertEquals(8, activity.getTotalItems());

        EpubXTestSupport.waitFor(() -> {
            EPubX2Activity reopened = open(state());
            return reopened.getTotalItems() == 8;
        });
        EPubX2Activity reopened = open(state());
        PagePosition second = reopened.getEpubView().getChapterInfo(2);
        assertEquals(3, second.getStartPage());
        assertEquals(7, second.getEndPage());
        finishLoading(page(reopened, 1));
        assertEquals("1/2", page(reopened, 1).mPageNumViewL.getText().toString());
    }

    // search in the toolbar: the hits of every chapter are listed; choosing one turns to its chapter with the
    // word marked; a word with no hits lists one line that turns nowhere
    @Test
    public void searchListsHitsAndTurnsToTheChosenOne() throws Exception {
        EPubX2Activity activity = open(state());
        activity.findViewById(R.id.btn_epubx_search).performClick();
        ((TextView) activity.findViewById(R.id.et_epubx_search)).setText("lighthouse");
        activity.findViewById(R.id.btn_epubx_search_go).performClick();
        ListView results = activity.findViewById(R.id.lv_epubx_search_result);
        EpubXTestSupport.waitFor(() -> results.getAdapter() != null);
        assertEquals(2, results.getAdapter().getCount());
        assertTrue(results.getAdapter().getItem(0).toString().startsWith(TestEpubX.TITLES[1]));

        results.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertEquals("lighthouse", activity.epubState.searchQuery);
        assertTrue(shadowOf(page(activity, 2).mDrawView).getLastLoadDataWithBaseURL().data
                .contains("<span class=\"epubx_search\""));

        // a word the book does not hold lists one "no result" line; tapping it stays on the page
        activity.findViewById(R.id.btn_epubx_search).performClick();
        ((TextView) activity.findViewById(R.id.et_epubx_search)).setText("zebra");
        activity.findViewById(R.id.btn_epubx_search_go).performClick();
        EpubXTestSupport.waitFor(() -> results.getAdapter().getCount() == 1);
        results.performItemClick(null, 0, 0);
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    // the toolbar's bookmark button marks the page shown; the menu's bookmark tab lists it; a second tap removes it
    @Test
    public void bookmarkFromTheToolbarIsListedInTheMenu() {
        EPubX2Activity activity = open(state());
        finishLoading(page(activity, 1));
        View bookmark = activity.findViewById(R.id.btn_epubx_bookmark);

        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        assertEquals(1, activity.epubState.bookmarks.size());
        assertEquals(1, activity.epubState.bookmarks.get(0).sectionNo);

        activity.findViewById(R.id.btn_epubx_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MenuDialog menu = (MenuDialog) activity.getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
        assertNotNull(menu);
        menu.getDialog().findViewById(R.id.btn_menu_bookmark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = menu.getDialog().findViewById(R.id.rv_menu_bookmark);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());

        menu.dismiss();
        bookmark.performClick();
        assertFalse(bookmark.isSelected());
        assertTrue(activity.epubState.bookmarks.isEmpty());
    }

    // a trial book: contents entries past the free chapters are greyed and do not open
    @Test
    public void trialContentsStopAtTheFreeChapters() {
        EpubState state = state();
        state.trialMode = true;
        state.trialPageLimit = 2;
        EPubX2Activity activity = open(state);
        RecyclerView list = EpubXTestSupport.contents(activity);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.mViewPager.getCurrentItem());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }
}
