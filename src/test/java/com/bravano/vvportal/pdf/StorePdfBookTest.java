package com.bravano.vvportal.pdf;

import static com.bravano.vvportal.pdf.BookActivityTest.findSearchView;
import static com.bravano.vvportal.pdf.BookActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadTestSupport;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download2.DownloadResultHandler;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.search.view.SearchView;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.ebookportal.stub.PdfBookFiles;
import com.ebookportal.stub.StubServerRule;
import com.qianhuaz.axvNOY2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The stand-in server's PDF books from their store detail: "The River Atlas" (101, free: words on each of its 3
 * pages), read behind the licence, and "Coast Charts" (108, sold: 4 pages, a trial of 2) tried by a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePdfBookTest {

    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * What the licence answer (getAuthKey, which the stand-in refuses) leaves, laid down through the app's own
     * code: the book's page heads in its auth file (the answer is the one PdfBookFiles kept for the tests).
     */
    private static void licence(int bookId, String identifier) throws Exception {
        String answer;
        try (InputStream in = PdfBookFiles.class.getResourceAsStream(identifier + "-auth.json")) {
            answer = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        HashMap<String, String> request = new HashMap<>();
        request.put("X-TS", String.valueOf(System.currentTimeMillis() / 1000));
        // the book as the download keeps it: its auth file is named by BookLoader's "/data/getAuthKey"
        BookInfo book = new BookInfo(bookId, 0, 0, 0L, 0, 0, 0, "", "", 0, 0, 0, 0, "", "", 0, 0L, "", "", "", "",
                "/data/getAuthKey", "", 0, 0, 0, 0, 0, 0L, 0);
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            DownloadResultHandler.saveAuthFile(tdb, answer, request, book);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    private static BookDetailFragment detail(Activity store) {
        return (BookDetailFragment) store.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The book's detail, as the store opens it. */
    private static Activity storeDetail(int bookId) throws InterruptedException {
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentNavigator.showBookDetail(store.getFragmentManager(), bookId, 0, null, null, android.R.id.content, null, null, null, null);
        assertTrue(StubServerRule.await(() -> detail(store) != null && detail(store).getCatalog() != null, 30000));
        return store;
    }

    /** The reader that the loading screen, started by the detail's Read, opens. */
    private static BookActivity read(Activity from) throws InterruptedException {
        Intent loading = shadowOf(from).getNextStartedActivity();
        assertEquals(ViewerLoadingActivity.class.getName(), loading.getComponent().getClassName());
        ViewerLoadingActivity loader = Robolectric.buildActivity(ViewerLoadingActivity.class, loading).setup().get();
        assertTrue(StubServerRule.await(() -> shadowOf(loader).peekNextStartedActivity() != null, 30000));
        Intent reader = shadowOf(loader).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), reader.getComponent().getClassName());
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, reader).setup().get();
        idle();
        return activity;
    }

    /** The page image on screen (not a neighbour kept beside it) drawn from the PDF: a white page with dark letters. */
    private static boolean showsWords(View view) {
        if (view instanceof ImageView && view.getGlobalVisibleRect(new Rect())
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int white = 0, dark = 0;
            for (int y = 0; y < b.getHeight(); y += 2) {
                for (int x = 0; x < b.getWidth(); x += 2) {
                    int c = b.getPixel(x, y);
                    if (Color.red(c) > 240 && Color.green(c) > 240 && Color.blue(c) > 240) white++;
                    else if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) dark++;
                }
            }
            int all = (b.getWidth() / 2) * (b.getHeight() / 2);
            if (white > all * 9 / 10 && dark > 20) return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsWords(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** A finger drawn from right to left across the page. */
    private static void swipeLeft(Activity activity) throws InterruptedException {
        View screen = activity.getWindow().getDecorView();
        int y = screen.getHeight() / 2, from = screen.getWidth() * 4 / 5, to = screen.getWidth() / 5;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10f, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    // the free "River Atlas", behind the licence: its detail's Download brings its pages down and makes their
    // images; Read opens it at page 1 with its words drawn, a swipe turns to page 2, and a word of page 2 is found
    @Test
    public void aFreePdfBookDownloadsFromItsDetailAndReads() throws Exception {
        DownloadTestSupport.guestOnWifi();
        licence(101, "b101river");
        Activity store = storeDetail(101);
        assertEquals(2, detail(store).getAction());

        detail(store).getView().findViewById(R.id.btn_book_detail_download).performClick();
        DownloadTestSupport.awaitStatus(101, 3);
        for (int page = 1; page <= 3; page++) assertTrue(CacheFileUtils.getHdImgFile(101, page).isFile());

        detail(store).getView().findViewById(R.id.tv_book_detail_action).performClick();
        BookActivity reader = read(store);
        assertEquals(1, reader.currentPage());
        assertTrue("page 1's words are drawn", showsWords(reader.getWindow().getDecorView()));

        swipeLeft(reader);
        assertEquals(2, reader.currentPage());
        assertTrue("page 2's words are drawn", showsWords(reader.getWindow().getDecorView()));

        reader.showSearch();
        SearchView search = findSearchView(reader.findViewById(R.id.fl_viewer_search));
        search.search("delta");
        ListView results = (ListView) search.getChildAt(1);
        assertTrue(StubServerRule.await(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0, 10000));
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("2 "));
    }

    // Read before Download: the loading screen has the engine start on the book and opens the reader before any
    // page image is made (the engine's downloads held back, as on a slow network, until the reader has settled);
    // the reader asks the engine for its pages first, and page 1 shows its words once made
    @Test
    public void aFreePdfBookReadBeforeDownloadShowsItsPageOnceMade() throws Exception {
        DownloadTestSupport.guestOnWifi();
        licence(101, "b101river");
        Activity store = storeDetail(101);

        BookActivity reader;
        synchronized (PageLoadManager.getInstance().getLock()) {
            detail(store).getView().findViewById(R.id.tv_book_detail_action).performClick();
            reader = read(store);
            assertFalse(CacheFileUtils.getHdImgFile(101, 1).exists());
        }
        assertEquals(1, reader.currentPage());
        assertTrue("page 1's words are drawn", StubServerRule.await(() -> showsWords(reader.getWindow().getDecorView()), 30000));
    }

    // "Coast Charts" is sold, with a trial: a guest's Read on its detail has the loading screen bring the trial
    // down (the trial's page heads come with it, no licence is asked) and open the reader, which shows page 1's
    // words once made, goes to page 2 and stops there, offering to buy; the pages past the trial are not made
    @Test
    public void aGuestTriesASoldPdfBookUpToItsLimit() throws Exception {
        DownloadTestSupport.guestOnWifi();
        Activity store = storeDetail(108);
        assertEquals(2, detail(store).getAction());

        detail(store).getView().findViewById(R.id.tv_book_detail_action).performClick();
        BookActivity reader = read(store);
        assertTrue(reader.pdfViewState.pageLimited);
        assertTrue("page 1's words are drawn", StubServerRule.await(() -> showsWords(reader.getWindow().getDecorView()), 30000));
        assertTrue(StubServerRule.await(() -> CacheFileUtils.getHdImgFile(108, 2).isFile(), 30000));
        DownloadTestSupport.awaitStatus(108, 2);
        reader.jumpToPage(4);
        idle();
        assertEquals(2, reader.currentPage());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.btn_buy).getVisibility());
        assertFalse(CacheFileUtils.getHdImgFile(108, 3).exists());
    }
}
