package com.bravano.vvportal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.annotation.AnnotationManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.download.queue.DownloadTaskManager;
import com.bravano.vvportal.download2.DownloadProgress;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The rules the engine's queue and download records keep. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    private static final int MEMBER = 1001;
    private TertiaryDatabase tdb;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{PageLoadManager.class, DownloadQueue.class, DownloadTaskManager.class, AnnotationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ServerSession.freshApp();
        tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
    }

    @After
    public void tearDown() {
        TertiaryDatabaseManager.getInstance().release();
    }

    // a download record as DownloadInfoDao keeps it: (book, type epub, member, ..., percent, ..., status)
    private DownloadInfo book(int bookId, int percent, int status, boolean open) {
        ContentValues v = new ContentValues();
        v.put("download_book_id", bookId);
        v.put("download_member_id", MEMBER);
        v.put("download_pdf_progress", percent);
        v.put("download_pdf_status", status);
        tdb.insert("download_info", "download_book_id", v);
        return new DownloadInfo(bookId, 1, MEMBER, 0, percent, 0, status, false, open, "b" + bookId, "c8001demo", 8001);
    }

    private int[] stored(int bookId) {
        Cursor c = tdb.query("download_info", new String[]{"download_pdf_status", "download_pdf_progress"},
                "download_book_id =?", new String[]{String.valueOf(bookId)}, null, null, null);
        try {
            c.moveToNext();
            return new int[]{c.getInt(0), c.getInt(1)};
        } finally {
            tdb.closeCursor(c);
        }
    }

    @Test
    public void pendingBooksComeBackBeforeTheActiveOnesUnlessTheyAreToBeOpened() {
        DownloadQueue queue = DownloadQueue.getInstance();
        DownloadInfo a = book(1, 10, 1, false), b = book(2, 0, 0, false), c = book(3, 0, 0, true);
        queue.insertActive(a, true);
        queue.addPending(b);
        queue.addPending(c);
        queue.commitPending(tdb);
        // the book to open goes last (it runs next), the others in front of the active one
        assertTrue(queue.isLastItem(c));
        assertEquals(b, queue.removeItemById(2));
        assertTrue(queue.isLastItem(c));
        assertEquals(3, stored(3)[1]);   // a book entering the queue shows a start of 3 %
        assertEquals(4, stored(3)[0]);   // and waits

        // when an active book is the one to open, the pending ones lose their open mark
        DownloadInfo d = book(4, 0, 0, true), e = book(5, 0, 0, true);
        queue.clearActive();
        queue.insertActive(d, true);
        queue.addPending(e);
        queue.commitPending(tdb);
        assertFalse(e.openFlag);
        assertTrue(queue.isLastItem(d));
    }

    @Test
    public void aDoneBookIsNotPutBackToWaitingOrStartedNorItsPercentMoved() {
        DownloadInfo done = book(7, 100, 3, false);
        DownloadQueue.getInstance().insertActive(done, true);
        DownloadDispatcher.waitDownload(tdb, 3, 7, MEMBER);
        DownloadDispatcher.markDownloadStart(tdb, 3, 7, MEMBER);
        DownloadDispatcher.updateDownloadProgress(tdb, 3, 7, MEMBER, 40);
        assertEquals(3, stored(7)[0]);
        assertEquals(100, stored(7)[1]);

        // a book that is not queued is not marked as waiting either
        book(8, 20, 2, false);
        DownloadDispatcher.waitDownload(tdb, 2, 8, MEMBER);
        assertEquals(2, stored(8)[0]);
    }

    @Test
    public void thePercentOnlyGrowsUpTo100AndLeavesTheStatusAlone() {
        DownloadInfo info = book(9, 3, 1, false);
        DownloadProgress.setProgressIfHigher(info, tdb, 40);
        assertEquals(40, info.endPage);
        assertEquals(1, info.progress);
        assertEquals(40, stored(9)[1]);
        assertEquals(1, stored(9)[0]);

        DownloadProgress.setProgressIfHigher(info, tdb, 30);
        assertEquals(40, info.endPage);
        DownloadProgress.setProgressIfHigher(info, tdb, 250);
        assertEquals(100, info.endPage);
        assertEquals(100, stored(9)[1]);
        assertEquals(1, stored(9)[0]);
    }
}
