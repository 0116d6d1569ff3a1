package com.bravano.vvportal.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.bravano.vvportal.download.DownloadTestSupport;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.epubx.turning.EPubXPageFragment;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerLoadingActivityTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        DownloadTestSupport.readerOnWifi();
    }

    // the reader's bought "Night Garden" (102, book_view_type 2) from its book detail: Download, then Read; the
    // loading screen hands the WebView reader the book's state, and the reader shows the first chapter deciphered.
    // Its contents list the chapters; closed on the third chapter, opened from there, the book opens there again.
    @Test
    public void anEpubOfViewType2OpensFromItsDetailInTheWebViewReader() throws Exception {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentNavigator.showBookDetail(store.getFragmentManager(), 102, 0, null, null, android.R.id.content, null, null, null, null);
        assertTrue(StubServerRule.await(() -> detail(store) != null && detail(store).getCatalog() != null, 30000));
        assertEquals(2, detail(store).getAction());
        detail(store).getView().findViewById(R.id.btn_book_detail_download).performClick();
        DownloadTestSupport.awaitStatus(102, 3);

        Intent started = read(store);
        assertEquals(EPubX2Activity.class.getName(), started.getComponent().getClassName());
        EpubState state = (EpubState) started.getSerializableExtra("KEY_EPUBX_STATE_DATA");
        assertEquals(102, state.itemType);
        assertFalse(state.trialMode);
        assertTrue(new File(state.bookPath).isFile());
        assertTrue(new File(state.resourcePath).isFile());
        assertEquals("file://" + state.bookPath, state.fontPath);
        assertEquals(1, state.pageNo);
        assertEquals(EpubPrefs.getFontSize(), state.chapterIndex);

        EPubX2Activity reader = Robolectric.buildActivity(EPubX2Activity.class, started).setup().get();
        EpubXTestSupport.waitFor(() -> !reader.epubState.menuItems.isEmpty());
        assertFalse(reader.isFinishing());
        assertEquals(6, reader.mViewPager.getAdapter().getCount());
        WebView page = null;
        for (Fragment f : reader.getFragmentManager().getFragments()) {
            if (f instanceof EPubXPageFragment && f.getArguments().getInt("pageNo") == 1) page = ((EPubXPageFragment) f).mDrawView;
        }
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>Stone bell water water field"));
        // the page scripts come from the folder the loading screen unpacked
        InputStream served = reader.getEpubView().loadResource(state.contentPath, "file:///android_asset/zepto.js", 1).getData();
        assertTrue(Arrays.equals(readAll(reader.getAssets().open("zepto.js")), readAll(served)));

        // the toolbar's menu: its Contents tab lists the book's chapters, and a tap on the third opens it
        RecyclerView contents = EpubXTestSupport.contents(reader);
        assertEquals(reader.epubState.menuItems.size(), contents.getAdapter().getItemCount());
        contents.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reader.mViewPager.getCurrentItem());
        reader.onBackPressed();
        EpubXTestSupport.waitFor(reader::isFinishing);
        EpubXTestSupport.waitFor(() -> {
            try {
                return ((EpubState) read(store).getSerializableExtra("KEY_EPUBX_STATE_DATA")).pageNo == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // the detail's Read action: the loading screen it starts, and the reader that screen starts
    private static Intent read(Activity store) throws Exception {
        detail(store).getView().findViewById(R.id.tv_book_detail_action).performClick();
        Intent launch = shadowOf(store).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), launch.getComponent().getClassName());
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, launch).setup().get();
        EpubXTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return shadowOf(loading).getNextStartedActivity();
    }

    private static BookDetailFragment detail(Activity store) {
        for (Fragment f : store.getFragmentManager().getFragments()) if (f instanceof BookDetailFragment) return (BookDetailFragment) f;
        return null;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
