package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.viewer.epub.TestEpub;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
public class EpubActivityTest {

    private static final List<ActivityController<EpubActivity>> READERS = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        EpubXTestSupport.forgetDatabases();
        VVPApplication.instance.member = new Member(7, 1, 0, 0, 0, "m7", "t", "reader", "reader", "", "", "", 0, 1, 0);
    }

    // a reader left open would finish its page counting in a later test's looper
    @After
    public void closeReaders() {
        for (ActivityController<EpubActivity> reader : READERS) {
            if (!reader.get().isDestroyed()) reader.pause().stop().destroy();
        }
        READERS.clear();
    }

    // what the loading screen hands the reader for the book on disk (its file written into dir)
    public static EpubState state(File dir) throws Exception {
        EpubState state = new EpubState();
        Section section = new Section();
        section.type = 88;
        section.columns = 1;
        state.section = section;
        state.book = section;
        state.bookId = 88;
        state.fileId = 88;
        state.bookPath = TestEpub.write(dir).getPath();
        return state;
    }

    private static EpubActivity open(EpubState state) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpubActivity.class)
                .putExtra("KEY_EPUB_STATE_DATA", state);
        ActivityController<EpubActivity> reader = Robolectric.buildActivity(EpubActivity.class, intent).setup();
        READERS.add(reader);
        EpubActivity activity = reader.get();
        EpubXTestSupport.waitFor(() -> activity.viewerActive);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // a single tap on the reader at x (the gesture view turns on the outer thirds)
    private static void tap(EpubActivity activity, float x) {
        View view = activity.findViewById(R.id.rl_viewer_gesture_view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // the book 88 as the download leaves it: its records and its EPUB file (with the auth file) in the book's folder
    private void shelve() throws Exception {
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            Section book = state(tmp.getRoot()).section;
            book.title = "bk88";
            book.categoryId = 1;
            book.margin = 1;   // book_view_type 1: the page-image reader
            ContentDao.getInstance().saveBook(db, tdb, book);
            ContentDao2.getInstance().updateBookFull(tdb, new BookInfo(88, 0, 0, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1,
                    "", "files/b88", 1, 0L, "", "b88.epub", "b88_trial.epub", "", "b88.auth", "", 0, 0, 0, 0, 0, 0L, 16));
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
        File epub = CacheFileUtils.getBookFileByName(88, "b88.epub");
        epub.getParentFile().mkdirs();
        Files.copy(TestEpub.write(tmp.newFolder()).toPath(), epub.toPath());
        CacheFileUtils.getBookFileByName(88, "b88.auth").createNewFile();
    }

    // the shelf opens book 88: BookLauncher, the loading screen, then this reader
    private static ActivityController<EpubActivity> launch() throws Exception {
        android.app.Activity shelf = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        BookLauncher.getInstance().openBook(shelf, 88, 1);
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        EpubXTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(EpubActivity.class.getName(), shadowOf(loading).peekNextStartedActivity().getComponent().getClassName());
        ActivityController<EpubActivity> reader = Robolectric.buildActivity(EpubActivity.class,
                shadowOf(loading).getNextStartedActivity()).setup();
        READERS.add(reader);
        EpubXTestSupport.waitFor(() -> reader.get().viewerActive);
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    // a logged-in member reads on to a later page of chapter two, closes the reader; the book opens there again
    @Test
    public void thePositionIsRestoredOnReopening() throws Exception {
        shelve();
        ActivityController<EpubActivity> first = launch();
        EpubActivity activity = first.get();
        activity.onMenuItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        int start = activity.getCurrentPage();
        tap(activity, activity.findViewById(R.id.rl_viewer_gesture_view).getWidth() - 5);
        int page = activity.getCurrentPage();
        assertEquals(start + 1, page);
        assertEquals(2, activity.epubState.chapterIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        EpubXTestSupport.waitFor(() -> savedChapter() == 2);
        first.pause().stop().destroy();

        EpubActivity reopened = launch().get();
        assertEquals(2, reopened.epubState.chapterIndex);
        assertEquals(page, reopened.getCurrentPage());
    }

    private static int savedChapter() {
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            return (Integer) ContentDao2.getInstance().queryEpubReadRecord(tdb, 88, 7)[0];
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    @Test
    public void opensOnPageOneAndTurnsPagesByTapping() throws Exception {
        EpubActivity activity = open(state(tmp.getRoot()));
        assertEquals(0, activity.getCurrentPage());
        assertEquals(1, activity.epubState.chapterIndex);
        int width = activity.findViewById(R.id.rl_viewer_gesture_view).getWidth();
        assertTrue(width > 0);

        tap(activity, width - 5);
        assertEquals(1, activity.getCurrentPage());
        tap(activity, 5);
        assertEquals(0, activity.getCurrentPage());
    }

    // the user leaves the reader for Home while the book opens; coming back shows the book
    @Test
    public void aBookThatOpensWhileTheReaderIsAwayShowsOnReturn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpubActivity.class)
                .putExtra("KEY_EPUB_STATE_DATA", state(tmp.getRoot()));
        ActivityController<EpubActivity> reader = Robolectric.buildActivity(EpubActivity.class, intent);
        READERS.add(reader);
        EpubActivity activity = reader.create().start().resume().get();
        reader.pause().saveInstanceState(new Bundle()).stop();
        EpubXTestSupport.waitFor(() -> activity.epubState.sectionSum > 0);
        shadowOf(Looper.getMainLooper()).idle();

        reader.restart().resume();
        assertTrue(activity.viewerActive);
    }

    @Test
    public void contentsJumpToAChapterAndABookmarkIsAdded() throws Exception {
        EpubActivity activity = open(state(tmp.getRoot()));
        assertEquals(3, activity.epubState.menuItems.size());
        activity.onMenuItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.epubState.chapterIndex);

        int before = activity.epubState.bookmarks.size();
        activity.findViewById(R.id.btn_book_mark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, activity.epubState.bookmarks.size());
        assertEquals(3, activity.epubState.bookmarks.get(before).sectionNo);
    }

    // a trial book shows its overlay (buy, for type 3) on the last free page and goes no further
    @Test
    public void aTrialBookStopsAtItsLimitWithTheOverlay() throws Exception {
        EpubState state = state(tmp.getRoot());
        state.trialMode = true;
        state.trialPageLimit = 1;
        state.section.categoryId = 3;
        EpubActivity activity = open(state);
        int width = activity.findViewById(R.id.rl_viewer_gesture_view).getWidth();
        for (int i = 0; i < 10; i++) tap(activity, width - 5);
        int last = activity.getCurrentPage();
        tap(activity, width - 5);
        assertEquals(last, activity.getCurrentPage());
        assertEquals(1, activity.epubState.chapterIndex);
        View overlay = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            View v = f.getView() == null ? null : f.getView().findViewById(R.id.rl_trial_view);
            if (v != null && v.getVisibility() == View.VISIBLE) overlay = v;
        }
        assertTrue(overlay != null);
    }
}
