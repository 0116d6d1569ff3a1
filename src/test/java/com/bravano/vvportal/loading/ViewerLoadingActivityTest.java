package com.bravano.vvportal.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.download.DownloadTestSupport;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.ebookportal.stub.StubServerRule;

import java.io.File;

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

    // the shelf opens a downloaded EPUB: BookLauncher starts the loading screen, which hands the book's state
    // to the page-image reader, and that shows the book's first page
    @Test
    public void aDownloadedEpubOpensFromTheLauncherInTheEpubReader() throws Exception {
        Section book = DownloadTestSupport.shelve(102, "b102garden");
        DownloadDispatcher.onLessonDownloadRequest(new ItemRecord(1, System.currentTimeMillis(), 0, book, true));
        DownloadTestSupport.awaitStatus(102, 3);

        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        BookLauncher.getInstance().openBook(shelf, 102, 1);
        Intent launch = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), launch.getComponent().getClassName());

        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class, launch).setup().get();
        EpubXTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent started = shadowOf(loading).getNextStartedActivity();
        assertEquals(EpubActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(loading.isFinishing());
        EpubState state = (EpubState) started.getSerializableExtra("KEY_EPUB_STATE_DATA");
        assertEquals(102, state.bookId);
        assertTrue(new File(state.bookPath).isFile());

        EpubActivity reader = Robolectric.buildActivity(EpubActivity.class, started).setup().get();
        EpubXTestSupport.waitFor(() -> reader.viewerActive);
        assertEquals(0, reader.getCurrentPage());
        assertEquals(6, reader.epubState.menuItems.size());
    }
}
