package com.bravano.vvportal.download;

import static com.bravano.vvportal.download.DownloadTestSupport.awaitStatus;
import static com.bravano.vvportal.download.DownloadTestSupport.files;
import static com.bravano.vvportal.download.DownloadTestSupport.record;
import static com.bravano.vvportal.download.DownloadTestSupport.served;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.preference.AppPrefs;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ServerSession.Broadcasts;
import com.ebookportal.stub.StubServerRule;

import com.bravano.vvportal.loading.model.LoadingInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadDispatcherTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    @Before
    public void setUp() throws Exception {
        DownloadTestSupport.readerOnWifi();
    }

    /** Waits for the engine to have queued the book, without running the main looper (Volley replies wait). */
    private static void awaitQueued(int bookId) throws InterruptedException {
        for (int i = 0; i < 500 && !DownloadQueue.getInstance().containsItemId(bookId); i++) Thread.sleep(10);
        assertTrue(DownloadQueue.getInstance().containsItemId(bookId));
    }

    private static ItemRecord shelfItem(Section book) {
        return new ItemRecord(1, System.currentTimeMillis(), 0, book, true);
    }

    private static byte[] local(int bookId, String url) throws Exception {
        File f = CacheFileUtils.getBookFileByName(bookId, url);
        assertTrue(f + " missing", f.isFile());
        return Files.readAllBytes(f.toPath());
    }

    // the shelf's download button: "Night Garden" (epub, bought by the reader) comes from the stand-in server
    @Test
    public void aBoughtBookIsDownloadedIntoItsDirectoryAndRecorded() throws Exception {
        Section book = DownloadTestSupport.shelve(102, "b102garden");
        Broadcasts b = Broadcasts.listen("download_start", "download_update_progress", "download_ok", "download_error");
        DownloadDispatcher.onLessonDownloadRequest(shelfItem(book));

        awaitStatus(102, 3);
        assertEquals(100, record(102)[1]);
        Map<Integer, Object[]> files = files(102);
        String full = (String) files.get(101)[0], trial = (String) files.get(102)[0], json = (String) files.get(103)[0];
        assertEquals("files/c8001demo/epub/b102garden/b102garden.epub", full);
        assertTrue((Boolean) files.get(101)[1]);
        assertTrue((Boolean) files.get(103)[1]);
        assertFalse((Boolean) files.get(102)[1]);
        assertArrayEquals(served(full), local(102, full));
        assertArrayEquals(served(json), local(102, json));
        assertFalse(CacheFileUtils.getBookFileByName(102, trial).exists());

        assertEquals("download_start", b.next(5000).getAction());
        String last;
        int progress = 0;
        do {
            android.content.Intent i = b.next(5000);
            last = i.getAction();
            if (last.equals("download_update_progress")) {
                assertTrue(i.getIntExtra("KEY_DOWNLOAD_PROGRESS", -1) > progress);
                progress = i.getIntExtra("KEY_DOWNLOAD_PROGRESS", -1);
            }
        } while (last.equals("download_update_progress"));
        assertEquals("download_ok", last);
        assertTrue(progress > 3 && progress < 100);
        b.stop();
    }

    // "Pocket Poems": the reader's 90-day period has ended, so only the trial edition comes down, and the book
    // stays short of done (stopped) since its full edition is not there
    @Test
    public void aBookNotBoughtGetsOnlyItsTrial() throws Exception {
        Section book = DownloadTestSupport.shelve(105, "b105poems");
        DownloadDispatcher.onLessonDownloadRequest(shelfItem(book));

        awaitStatus(105, 2);
        Map<Integer, Object[]> files = files(105);
        assertFalse((Boolean) files.get(101)[1]);
        assertTrue((Boolean) files.get(102)[1]);
        assertFalse(CacheFileUtils.getBookFileByName(105, (String) files.get(101)[0]).exists());
        assertArrayEquals(served((String) files.get(102)[0]), local(105, (String) files.get(102)[0]));
    }

    // the latest request runs first; the waiting book is paused (stopped) from the shelf, the other one goes on;
    // asked again, the paused book resumes from the part it already has and finishes
    @Test
    public void aPausedBookStaysStoppedWhileAnotherRunsAndThenResumesToTheEnd() throws Exception {
        Section garden = DownloadTestSupport.shelve(102, "b102garden");
        Section poems = DownloadTestSupport.shelve(105, "b105poems");
        Broadcasts b = Broadcasts.listen("download_stop");
        DownloadDispatcher.runTaskAsync(garden);
        awaitQueued(102);
        DownloadDispatcher.runTaskAsync(poems);
        awaitQueued(105);
        assertTrue(DownloadQueue.getInstance().isLastItem(DownloadQueue.getInstance().getItemById(105)));

        DownloadDispatcher.runSingleTask(garden);
        assertEquals(102, b.next(10000).getIntExtra("KEY_DOWNLOAD_ID", -1));
        awaitStatus(105, 2);
        assertEquals(2, DownloadTestSupport.status(102));
        assertFalse(DownloadQueue.getInstance().containsItemId(102));
        assertTrue(files(102).values().stream().noneMatch(f -> (Boolean) f[1]));

        // what an earlier cut download left of the full edition
        String full = "files/c8001demo/epub/b102garden/b102garden.epub";
        File part = new File(CacheFileUtils.getBookFileByName(102, full).getAbsolutePath() + ".temp");
        Files.write(part.toPath(), java.util.Arrays.copyOf(served(full), 20000));
        DownloadDispatcher.runTaskAsync(garden);
        awaitStatus(102, 3);
        assertArrayEquals(served(full), local(102, full));
        assertFalse(part.exists());
        b.stop();
    }

    // with "download on wifi only" set, a request on mobile data is parked (pending, the no-wifi notice) and
    // nothing comes down; on wifi the same request completes
    @Test
    public void onMobileDataTheWifiOnlySettingParksTheDownload() throws Exception {
        Section book = DownloadTestSupport.shelve(102, "b102garden");
        AppPrefs.setMobileNetworkState(2);
        DownloadTestSupport.network(ConnectivityManager.TYPE_MOBILE);
        Broadcasts b = Broadcasts.listen("action_net_connection_no_wifi", "download_ok");
        DownloadDispatcher.onLessonDownloadRequest(shelfItem(book));

        assertEquals("action_net_connection_no_wifi", b.next(15000).getAction());
        assertTrue(StubServerRule.await(() -> DownloadQueue.getInstance().getPendingById(102) != null, 5000));
        assertFalse(DownloadQueue.getInstance().containsItemId(102));
        assertTrue(files(102).values().stream().noneMatch(f -> (Boolean) f[1]));
        assertFalse(CacheFileUtils.getBookFileByName(102, (String) files(102).get(101)[0]).exists());

        DownloadTestSupport.network(ConnectivityManager.TYPE_WIFI);
        DownloadDispatcher.onLessonDownloadRequest(shelfItem(book));
        awaitStatus(102, 3);
        assertEquals("download_ok", b.next(5000).getAction());
        b.stop();
    }

    // the shelf's delete: the download is taken off the engine, the book's records and files go
    @Test
    public void deletingADownloadedBookRemovesItsRecordsAndFiles() throws Exception {
        Section book = DownloadTestSupport.shelve(102, "b102garden");
        ItemRecord item = shelfItem(book);
        DownloadDispatcher.onLessonDownloadRequest(item);
        awaitStatus(102, 3);
        File dir = CacheFileUtils.getBookFileByName(102, "x").getParentFile();
        assertTrue(dir.list().length > 0);

        boolean queued = DownloadQueue.getInstance().matchesTask(item);
        DownloadDispatcher.onLessonTaskRequest(item);
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            BookLauncher.getInstance().removeBookRecord(tdb, item);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        BookLauncher.getInstance().deleteBookFilesLocked(item, queued);

        assertTrue(StubServerRule.await(() -> DownloadTestSupport.record(102) == null && files(102).isEmpty(), 10000));
        assertFalse(dir.exists());
        assertFalse(DownloadQueue.getInstance().containsItemId(102));
    }

    // the server goes away: the book's download stops and the loading screen is told that the book failed
    @Test
    public void whenTheServerStopsTheDownloadEndsStoppedAndTheLoadingScreenIsTold() throws Exception {
        Section book = DownloadTestSupport.shelve(102, "b102garden");
        LoadingScreenSpy screen = new LoadingScreenSpy();
        java.util.List<LoadingInfo> told = screen.told;
        EventBus.getDefault().register(screen);
        server.server().close();
        DownloadDispatcher.onLessonDownloadRequest(shelfItem(book));

        awaitStatus(102, 2);
        assertTrue(StubServerRule.await(() -> !told.isEmpty(), 10000));
        assertEquals(102, told.get(0).position);
        assertFalse(told.get(0).active);
        assertTrue(files(102).isEmpty());
        EventBus.getDefault().unregister(screen);
    }

    public static class LoadingScreenSpy {
        final java.util.List<LoadingInfo> told = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Subscribe
        public void on(LoadingInfo info) {
            told.add(info);
        }
    }
}
