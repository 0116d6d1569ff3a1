package com.bravano.vvportal.download;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.annotation.AnnotationManager;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.queue.DownloadQueue;
import com.bravano.vvportal.download.queue.DownloadTaskManager;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ServerSession;
import com.bravano.vvportal.util.AppInitializer;
import com.ebookportal.stub.StubServer;
import com.ebookportal.stub.StubServerRule;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** What the download tests share: a logged-in reader, a book put on the shelf, the engine's records read back. */
public final class DownloadTestSupport {

    private DownloadTestSupport() {
    }

    /** A fresh app and download engine (its singletons outlive a test), the reader logged in on the login page, on
     *  wifi, with the purchases that the app fetches after a login (bs_success). */
    public static void readerOnWifi() throws Exception {
        guestOnWifi();
        ServerSession.Broadcasts synced = ServerSession.Broadcasts.listen("bs_success");
        ServerSession.logInOnPage(null, "reader@example.com", "secret1");
        synced.next(15000);
        synced.stop();
    }

    /** A fresh app and download engine, started as the launcher starts it (a guest), on wifi. */
    public static void guestOnWifi() throws Exception {
        for (Class<?> c : new Class<?>[]{PageLoadManager.class, DownloadQueue.class, DownloadTaskManager.class, AnnotationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ServerSession.freshApp();
        ServerSession.startUp();
        ServerSession.Broadcasts b = ServerSession.Broadcasts.listen("app_get_app_info_success_dl");
        AppInitializer.initAppInfo("info", "_dl");   // the app's configuration, with the file server's address
        b.next(15000);
        b.stop();
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) VVPApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    /** The book as the store's detail page loads it, kept on the shelf. */
    public static Section shelve(int bookId, String identifier) throws Exception {
        ServerSession.Reply r = new ServerSession.Reply();
        ApiClient.requestBookInfo(false, 8001, "c8001demo", identifier, bookId, "book", r);
        r.await();
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            Catalog catalog = ApiResponseParser.loadBookDetail(db, tdb, r.body, true);
            ContentDao.getInstance().saveBook(db, tdb, catalog.section);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
        Section book = book(bookId);
        assertNotNull(book);
        return book;
    }

    public static Section book(int bookId) {
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            return ContentDao.getInstance().loadBookWithDetail(db, tdb, bookId);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    /** The reader's download record of the book: {pdf status, pdf percent}, or null. */
    public static int[] record(int bookId) {
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        Cursor c = tdb.query("download_info", new String[]{"download_pdf_status", "download_pdf_progress"},
                "download_book_id =? AND download_member_id =?",
                new String[]{String.valueOf(bookId), String.valueOf(VVPApplication.instance.member.id)}, null, null, null);
        try {
            return c != null && c.moveToNext() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        } finally {
            tdb.closeCursor(c);
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    public static int status(int bookId) {
        int[] r = record(bookId);
        return r == null ? -1 : r[0];
    }

    /** The book's file rows: type -> {url, downloaded}. */
    public static Map<Integer, Object[]> files(int bookId) {
        Map<Integer, Object[]> files = new HashMap<>();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        Cursor c = tdb.query("file_info", new String[]{"file_type", "file_url", "file_download_status"}, "file_book_id =?",
                new String[]{String.valueOf(bookId)}, null, null, null);
        try {
            while (c != null && c.moveToNext()) files.put(c.getInt(0), new Object[]{c.getString(1), c.getInt(2) == 1});
        } finally {
            tdb.closeCursor(c);
            TertiaryDatabaseManager.getInstance().release();
        }
        return files;
    }

    /** The file as the stand-in server keeps it (its data folder, under files/). */
    public static byte[] served(String url) throws Exception {
        return Files.readAllBytes(new File(StubServer.DEFAULT_DATA, "files/" + url).toPath());
    }

    public static void awaitStatus(int bookId, int status) throws InterruptedException {
        assertTrue("status " + status + " of book " + bookId + ", got " + status(bookId),
                StubServerRule.await(() -> status(bookId) == status, 30000));
    }
}
