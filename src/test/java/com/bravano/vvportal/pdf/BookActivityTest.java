package com.bravano.vvportal.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.qianhuaz.axvNOY2.R;
import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.epubx.EpubXTestSupport;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.loading.ViewerLoadingActivity;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.search.PdfSearchHelper;
import com.bravano.vvportal.search.view.SearchView;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import com.stspdf.PDFDocument;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {

    private static final int BOOK = 301;
    private static final int PAGES = 6;

    @Before
    public void setUp() throws Exception {
        EpubXTestSupport.forgetDatabases();
        VVPApplication.instance.member = new Member(7, 1, 0, 0, 0, "m7", "t", "reader", "reader", "", "", "", 0, 1, 0);
    }

    /**
     * A PDF book as the download leaves it: its records (the book, its page data and contents) and its page images
     * (encrypted, one colour a page); categoryId 3 is a book sold with a trial of 2 pages.
     */
    private static PdfViewState book(int categoryId) {
        MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            Section book = new Section(BOOK, "bk" + BOOK, 7, "acme", "Tide Tables", "Ann", "(c)", 1, "http://cover/x", 9.9, 19.9,
                    "intro", 120, 0, 0, 0, 10L, 0L, 0L, 0.0, 5, 0, 1f, 0, new ArrayList<>(), false, "short", "simple",
                    new ArrayList<>(), 1, 0, 3);
            book.categoryId = categoryId;
            ContentDao.getInstance().saveBook(db, tdb, book);
            ContentDao2.getInstance().updateBookFull(tdb, new BookInfo(BOOK, PAGES, 2, 1000L, 600, 800, 0, "", "", 0, 0, 1, 1,
                    "", "files/b301", 0, 0L, "", "b301.pdf", "b301_trial.pdf", "", "b301.auth", "", 0, 0, 0, 0, 0, 0L, 16));
            ContentDao2.getInstance().saveBookMenus(tdb, new ArrayList<>(Arrays.asList(
                    new BookMenuItem(BOOK, 1, 1, 1, "Cover"), new BookMenuItem(BOOK, 1, 4, 2, "Harbours"))));
            String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34});
            for (int page = 1; page <= PAGES; page++) {
                Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(page * 40, 0, 0));
                ImageUtils.saveEncryptedBitmap(String.format(CacheFileUtils.getHdImgPattern(BOOK), page), bitmap, key);
            }
            return ViewerLoadingActivity.loadPdfState(db, tdb, BOOK, 0);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    private static BookActivity open(PdfViewState state) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra(BookActivity.KEY_PDF_STATE_DATA, state);
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    // an image view on screen showing the page's colour (the images are JPEGs: near enough)
    private static boolean showsPageImage(View view, int page) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            if (Math.abs(Color.red(c) - page * 40) < 12 && Color.green(c) < 12) return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPageImage(((ViewGroup) view).getChildAt(i), page)) return true;
            }
        }
        return false;
    }

    // the shelf opens the downloaded book: BookLauncher starts the loading screen, which opens this reader
    @Test
    public void opensFromTheLauncherShowsPageOneTurnsAndGoesToAPageFromTheContents() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        book(1);
        for (int page = 1; page <= 3; page++) {
            assertTrue(CacheFileUtils.getMergeFile(BOOK, page, "b301.pdf").createNewFile());
        }
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        BookLauncher.getInstance().openBook(shelf, BOOK, 0);
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        EpubXTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        Intent intent = shadowOf(loading).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
        PdfViewState state = (PdfViewState) intent.getSerializableExtra(BookActivity.KEY_PDF_STATE_DATA);
        assertEquals(2, state.pageElements.size());

        BookActivity activity = open(state);
        assertEquals(1, activity.currentPage());
        assertTrue("page 1's image is shown", showsPageImage(activity.getWindow().getDecorView(), 1));

        activity.jumpToPage(2);
        idle();
        assertEquals(2, activity.currentPage());

        // the contents entry "Harbours" (page 4)
        activity.onBookmarkClick(state.pageElements.get(1).page);
        idle();
        assertEquals(4, activity.currentPage());
    }

    @Test
    public void aBookmarkIsAddedAndRemovedFromTheBar() throws Exception {
        BookActivity activity = open(book(1));
        View button = activity.findViewById(R.id.btn_book_mark);
        button.performClick();
        idle();
        assertTrue(activity.pdfViewState.pageList.contains(1));
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        assertEquals(Arrays.asList(1), ContentDao2.getInstance().queryBookmarks(tdb, BOOK, 7));
        TertiaryDatabaseManager.getInstance().release();

        button.performClick();
        idle();
        assertFalse(activity.pdfViewState.pageList.contains(1));
    }

    // trial reading stops at the last free page
    @Test
    public void aTrialBookStopsAtItsLimitPage() throws Exception {
        PdfViewState state = book(3);
        assertTrue(state.pageLimited);
        BookActivity activity = open(state);
        activity.jumpToPage(5);
        idle();
        assertEquals(2, activity.currentPage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_buy).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_login).getVisibility());
    }

    // a book free to members only (category 2): a guest (member type 2) reads the trial and is offered log-in
    @Test
    public void aGuestGetsTheLogInGateOnAMembersBook() throws Exception {
        VVPApplication.instance.member.type = 2;
        PdfViewState state = book(2);
        assertTrue(state.pageLimited);
        BookActivity activity = open(state);
        activity.jumpToPage(6);
        idle();
        assertEquals(2, activity.currentPage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_buy).getVisibility());
    }

    // the download indexes each page's text (the engine's text of the book's PDF); a search lists the page with
    // the word, and choosing the hit turns there
    @Test
    public void aSearchFindsAWordOnItsPage() throws Exception {
        BookActivity activity = open(book(1));
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b301.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int page = 1; page <= PAGES; page++) {
                PDPage p = new PDPage();
                doc.addPage(p);
                try (PDPageContentStream text = new PDPageContentStream(doc, p)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    text.newLineAtOffset(72, 700);
                    text.showText(page == 5 ? "The lighthouse at night" : "Tides of page " + page);
                    text.endText();
                }
            }
            doc.save(pdf);
        }
        PDFDocument engine = new PDFDocument(false);
        assertEquals(0, engine.open(pdf.getPath()));
        for (int page = 1; page <= PAGES; page++) {
            assertEquals(0, PdfSearchHelper.savePageContent(engine.extractTextJSON(page),
                    CacheFileUtils.getSearchJsonFile(BOOK, page), CacheFileUtils.getSearchContentDb(BOOK), page, BOOK, "7"));
        }
        engine.free();

        activity.showSearch();
        SearchView search = findSearchView(activity.findViewById(R.id.fl_viewer_search));
        search.search("lighthouse");
        ListView results = (ListView) search.getChildAt(1);
        EpubXTestSupport.waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("5 "));
        results.performItemClick(null, 0, 0);
        idle();
        assertEquals(5, activity.currentPage());
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
