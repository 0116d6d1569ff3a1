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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.bravano.vvportal.viewer.pdf.data.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookLink;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.questionbank.QuestionBlank;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;
import com.bravano.vvportal.viewer.questionbank.database.AnswerDao;
import com.bravano.vvportal.viewer.questionbank.database.MemberAnswerDao;
import com.bravano.vvportal.viewer.questionbank.database.QuestionDao;

import com.stspdf.PDFDocument;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

    static void idle() throws InterruptedException {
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

    // the shelf opens the book through BookLauncher and the loading screen: the reader's intent
    private static Intent launch() throws Exception {
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        BookLauncher.getInstance().openBook(shelf, BOOK, 0);
        ViewerLoadingActivity loading = Robolectric.buildActivity(ViewerLoadingActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        EpubXTestSupport.waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return shadowOf(loading).getNextStartedActivity();
    }

    // a member turns to page 4 and leaves the reader; opened again from the shelf the book is at page 4
    @Test
    public void theLastPageIsKeptWhenTheReaderClosesAndOpensThereAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        book(1);
        for (int page = 1; page <= 3; page++) {
            assertTrue(CacheFileUtils.getMergeFile(BOOK, page, "b301.pdf").createNewFile());
        }
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class, launch()).setup();
        idle();
        reader.get().jumpToPage(4);
        idle();
        reader.pause().stop().destroy();
        EpubXTestSupport.waitFor(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                return Integer.valueOf(4).equals(ContentDao.getInstance().loadBookExtra(db, null, BOOK, 0)[0]);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });

        BookActivity again = open((PdfViewState) launch().getSerializableExtra(BookActivity.KEY_PDF_STATE_DATA));
        assertEquals(4, again.currentPage());
        assertTrue("page 4's image is shown", showsPageImage(again.getWindow().getDecorView(), 4));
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

    /**
     * Page 1's links as the download saves them (BookLoader: links, questions with their answers, the media list):
     * a fill-in question (link 901, "Harbour"), a choice question (902: North right, South wrong) and an image
     * hot area (903, event 5: media 31, an encrypted green picture in the book's folder); page 1's file is there.
     */
    private static void saveLinks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CacheFileUtils.getMergeFile(BOOK, 1, "b301.pdf").createNewFile());
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        String url = "files/b301/harbour.jpg";
        try {
            ContentDao2.getInstance().saveBookLinks(tdb, new ArrayList<>(Arrays.asList(
                    new BookLink(901, BOOK, 1, 100000, 100000, 400000, 80000, 0, 7, 11, "901", "901", "", 0, "", 0, 0),
                    new BookLink(902, BOOK, 1, 100000, 300000, 400000, 80000, 0, 7, 11, "902", "902", "", 0, "", 0, 0),
                    new BookLink(903, BOOK, 1, 100000, 500000, 300000, 300000, 0, 1, 5, "", "31", "", 0, "", 0, 0))));
            QuestionDao.getInstance().insertQuestions(tdb, new ArrayList<>(Arrays.asList(
                    new Question(901, BOOK, 4, null, null), new Question(902, BOOK, 1, null, null))));
            AnswerDao.getInstance().insertAnswers(tdb, new ArrayList<>(Arrays.asList(new AnswerItem(901, BOOK, "Harbour", true, 0),
                    new AnswerItem(902, BOOK, "North", true, 0), new AnswerItem(902, BOOK, "South", false, 1))));
            ContentDao2.getInstance().saveMediaList(tdb, new ArrayList<>(Arrays.asList(new MediaItem(31, 3, url, 100L, BOOK, "", 1))));
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ImageUtils.saveEncryptedBitmap(CacheFileUtils.getBookFileByName(BOOK, url).getPath(), picture,
                DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34}));
    }

    // the link on the page for link id (the page's links show once the reader has loaded them)
    private static PdfLinkView link(BookActivity activity, int linkId) throws InterruptedException {
        PdfLinkView[] found = new PdfLinkView[1];
        EpubXTestSupport.waitFor(() -> (found[0] = findLink(activity.getWindow().getDecorView(), linkId)) != null);
        return found[0];
    }

    private static PdfLinkView findLink(View view, int linkId) {
        if (view instanceof PdfLinkView && ((PdfLinkView) view).mediaItem.pageNum == linkId) return (PdfLinkView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PdfLinkView found = findLink(((ViewGroup) view).getChildAt(i), linkId);
                if (found != null) return found;
            }
        }
        return null;
    }

    // the member taps the question's blank and answers in the reader's question dialog
    private static void answer(BookActivity activity, int linkId, String text) throws InterruptedException {
        link(activity, linkId).performClick();
        idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<MemberAnswerItem> savedAnswers(int questionId) {
        TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            return MemberAnswerDao.getInstance().queryMemberAnswers(tdb, questionId, BOOK, 7);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    // a logged-in member answers the fill-in question right and the choice question wrong: each is checked, the
    // blank shows the answer, the answers and the page's check state are kept for the member
    @Test
    public void aQuestionIsAnsweredRightAndWrong() throws Exception {
        saveLinks();
        BookActivity activity = open(book(1));
        Question fillIn = link(activity, 901).mediaItem.questionData;
        answer(activity, 901, " harbour ");
        assertTrue(fillIn.result.checked && fillIn.result.correct);
        assertEquals(Boolean.TRUE, activity.pdfViewState.pageFlags.get(1));
        TextView shown = (TextView) ((QuestionBlank) link(activity, 901).getChildAt(2)).getChildAt(0);
        assertEquals("harbour", shown.getText().toString());

        Question choice = link(activity, 902).mediaItem.questionData;
        answer(activity, 902, "South");
        assertTrue(choice.result.checked);
        assertFalse(choice.result.correct);
        assertEquals(Boolean.FALSE, activity.pdfViewState.pageFlags.get(1));

        EpubXTestSupport.waitFor(() -> savedAnswers(901).size() == 1 && savedAnswers(902).size() == 1);
        assertTrue(savedAnswers(901).get(0).correct);
        assertEquals("South", savedAnswers(902).get(0).content);
        assertFalse(savedAnswers(902).get(0).correct);
    }

    // tapping an image hot area opens the link's picture full screen, and the wait for it ends
    @Test
    public void aLinkOpensItsImage() throws Exception {
        saveLinks();
        BookActivity activity = open(book(1));
        link(activity, 903).performClick();
        idle();
        android.app.Fragment image = activity.getFragmentManager().findFragmentByTag("FRAG_EPUBX_ALT");
        assertTrue(image != null);
        EpubXTestSupport.waitFor(() -> findImage(image.getView()) != null);
        Bitmap shown = findImage(image.getView());
        int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.green(c) > 200 && Color.red(c) < 40);
        android.app.Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof android.app.ProgressDialog && !wait.isShowing());
    }

    private static Bitmap findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap found = findImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static SearchView findSearchView(View view) {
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
