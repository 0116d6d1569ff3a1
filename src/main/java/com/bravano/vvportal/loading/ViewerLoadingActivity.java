package com.bravano.vvportal.loading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.download2.DownloadStatusHelper;
import com.bravano.vvportal.epubx.activity.EPubX2Activity;
import com.bravano.vvportal.helper.AccessChecker;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.loading.model.LoadingInfo;
import com.bravano.vvportal.loading.model.PageSpan;
import com.bravano.vvportal.loading.model.PdfLoadState;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.util.FontResources;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.model.BookMenuItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.questionbank.database.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.database.QuestionDao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

/**
 * The screen between the bookshelf and a reader. BookLauncher starts it with the book's id and kind
 * (KEY_BOOK_ID, KEY_BOOK_TYPE). When the book's first pages are on disk it loads the book's reading state from
 * the local database and opens the reader for the book's kind; otherwise it asks the download engine for the
 * book, shows its progress (PageSpan) and opens the reader when the engine says the book is ready
 * (PdfLoadState), or closes with a message when loading failed (LoadingInfo).
 */
public class ViewerLoadingActivity extends Activity {

    private int bookId;
    private int bookType;
    private boolean opened;
    private ProgressBar progressBar;
    private TextView progressText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer_loading);
        progressBar = (ProgressBar) findViewById(R.id.pb_viewer_loading);
        progressText = (TextView) findViewById(R.id.tv_viewer_loading);
        bookId = getIntent().getIntExtra("KEY_BOOK_ID", -1);
        bookType = getIntent().getIntExtra("KEY_BOOK_TYPE", -1);
        if (bookId < 0 || VVPApplication.instance.member == null) {
            finish();
            return;
        }
        EventBus.getDefault().register(this);
        VVPApplication.instance.executor.execute(this::checkBook);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void checkBook() {
        MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
        TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            if (DownloadStatusHelper.isResourceReady(mainDB, tertiaryDB, bookId, bookType)) {
                openReader(mainDB, tertiaryDB);
            } else {
                // the engine downloads the book and posts PdfLoadState once its first pages are there
                PageLoadManager.getInstance().openPageFull(mainDB, tertiaryDB, bookId, bookType,
                        VVPApplication.instance.member.id, false, true, false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            handler.post(this::onLoadFailed);
        } finally {
            MainDatabaseManager.getInstance().release();
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    private void openReader(MainDatabase mainDB, TertiaryDatabase tertiaryDB) throws IOException, ZipException {
        if (ItemTypes.isTypeZero(bookType)) {
            PdfViewState state = loadPdfState(mainDB, tertiaryDB, bookId, bookType);
            if (state == null) {
                handler.post(this::onLoadFailed);
                return;
            }
            final Intent intent = new Intent(this, BookActivity.class).putExtra(BookActivity.KEY_PDF_STATE_DATA, state);
            handler.post(() -> startReader(intent));
        } else if (ItemTypes.isTypeOne(bookType)) {
            EpubState state = loadEpubState(mainDB, tertiaryDB, bookId);
            if (state == null) {
                handler.post(this::onLoadFailed);
                return;
            }
            // book_view_type (Section.margin) 2: the WebView reader; the other values: the page-image reader
            final Intent intent = state.book.margin == 2
                    ? new Intent(this, EPubX2Activity.class).putExtra("KEY_EPUBX_STATE_DATA", loadEpubXState(tertiaryDB, state))
                    : new Intent(this, EpubActivity.class).putExtra("KEY_EPUB_STATE_DATA", state);
            handler.post(() -> startReader(intent));
        } else if (ItemTypes.isTypeFour(bookType) || ItemTypes.isTypeThirteen(bookType)) {
            // courses: the player reads the course from the database (the lesson and playlist extras pass on)
            final Intent intent = new Intent(this, MultimediaActivity.class).putExtras(getIntent());
            handler.post(() -> startReader(intent));
        } else {
            handler.post(this::onLoadFailed);
        }
    }

    private void startReader(Intent intent) {
        if (opened || isFinishing()) return;
        opened = true;
        startActivity(intent);
        finish();
    }

    /**
     * The PDF reader's state for a book on disk: the book and its pages, where page images are, the contents,
     * the member's bookmarks and answers, the link styles and media, and the trial limit.
     */
    public static PdfViewState loadPdfState(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId, int bookType) {
        Section book = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);
        BookInfo info = ContentDao2.getInstance().queryBookInfo(tertiaryDB, bookId);
        if (book == null || info == null) return null;
        int memberId = VVPApplication.instance.member.id;

        PdfViewState state = new PdfViewState();
        state.bookId = bookId;
        state.bookType = bookType;
        state.book = book;
        state.userId = memberId;
        state.bookName = book.title;
        state.viewWidth = info.bookPage;
        state.pageWidth = info.bookWidth;
        state.pageHeight = info.bookHeight;
        state.pageLabel = CacheFileUtils.getHdImgPattern(bookId);
        state.bookPath = info.bookFontUrl;
        state.bookKey = info.bookBigPdfUrl;
        state.questionBankInfo = info.questionTextSize;
        state.hasMenu = info.bookMenuVisible == 1;
        state.bookInfo.ownerId = VVPApplication.instance.appInfo.companyId;
        state.bookInfo.viewMode = bookType;

        // trial reading: only the free pages open
        state.pageLimited = AccessChecker.isRestricted(book.hidden, book.categoryId);
        state.trialMode = state.pageLimited;
        state.offsetY = state.pageLimited ? info.bookFreePage : info.bookPage;
        // the member's last page (read_record, the book's extra value loadBookWithDetail keeps in height)
        state.pageScale = Math.max(1, book.height);
        state.requestedPage = state.pageScale;

        Pair<ArrayList<BookMenuItem>, HashMap<Integer, Integer>> menus = ContentDao2.getInstance().queryBookMenus(tertiaryDB, bookId);
        state.pageElements = menus.first;
        state.pageIndexMap = menus.second;
        state.pageList = ContentDao2.getInstance().queryBookmarks(tertiaryDB, bookId, memberId);
        state.mediaPages = ContentDao2.getInstance().queryBookLinkSettings(tertiaryDB, bookId);
        state.mediaDataMap = ContentDao2.getInstance().queryMediaMap(tertiaryDB, bookId);
        state.questionDataMap = QuestionDao.getInstance().queryQuestions(tertiaryDB, bookId);
        state.pageFlags = CheckStatusDao.getInstance().queryPageChecks(tertiaryDB, bookId, memberId);
        state.isDownloaded = true;
        return state;
    }

    /**
     * The EPUB reader's state for a book on disk: the book file (the trial file when the member may only try the
     * book, with its free sections), the member's last reading position and bookmarks.
     */
    public static EpubState loadEpubState(MainDatabase mainDB, TertiaryDatabase tertiaryDB, int bookId) {
        Section book = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);
        BookInfo info = ContentDao2.getInstance().queryBookInfo(tertiaryDB, bookId);
        if (book == null || info == null) return null;
        int memberId = VVPApplication.instance.member.id;

        EpubState state = new EpubState();
        state.bookId = bookId;
        state.userId = memberId;
        state.book = book;
        state.section = book;
        state.fileId = bookId;
        state.trialMode = AccessChecker.isRestricted(book.hidden, book.categoryId);
        state.trialPageLimit = info.bookFreePage;
        state.bookPath = CacheFileUtils.getBookFileByName(bookId,
                state.trialMode ? info.bookFirstPdfUrl : info.bookBigPdfUrl).getAbsolutePath();

        Object[] record = ContentDao2.getInstance().queryEpubReadRecord(tertiaryDB, bookId, memberId);
        state.chapterIndex = Math.max(1, (Integer) record[0]);
        state.chapterRatio = (Float) record[1];
        state.bookmarks = ContentDao2.getInstance().queryEpubBookmarks(tertiaryDB, bookId, memberId);
        state.isDownloaded = true;
        return state;
    }

    /**
     * The WebView reader's fields of the EPUB state (as EPubX2Activity, EpubViewImpl and EpubDocument read them): the
     * book by its id, its epub_json config, the book file's URL prefix and key, the folder of the md5-named page
     * scripts, the chapter and place in it from the read record, and the font size and line height.
     */
    private static EpubState loadEpubXState(TertiaryDatabase tertiaryDB, EpubState state) throws IOException, ZipException {
        BookInfo info = ContentDao2.getInstance().queryBookInfo(tertiaryDB, state.bookId);
        state.itemType = state.bookId;
        state.resourcePath = CacheFileUtils.getBookFileByName(state.bookId, info.bookBigAuthUrl).getAbsolutePath();
        state.fontPath = "file://" + state.bookPath;
        // the code keeps no key for the book: EpubDocument prefixes its own string to an empty one
        state.stylePath = "";
        state.contentPath = FontResources.getFontDir(false) + File.separator;
        state.pageNo = state.chapterIndex;
        state.pageProgress = state.chapterRatio;
        // this reader's chapterIndex and chapterProgress are the font size and line height (PageLayoutHelper)
        state.chapterIndex = EpubPrefs.getFontSize();
        state.chapterProgress = EpubPrefs.getFontLineHeight();
        return state;
    }

    private void onLoadFailed() {
        if (isFinishing()) return;
        Toast.makeText(this, R.string.viewer_loading_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    // ============ download engine events ============

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageSpan(PageSpan span) {
        // startPage: 0 pdf, 1 epub; endPage: the book; pageCount: percent
        if (span.endPage != bookId) return;
        progressBar.setProgress(span.pageCount);
        progressText.setText(getString(R.string.viewer_loading_progress, span.pageCount));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPdfLoadState(PdfLoadState state) {
        if (state.document == null || state.document.bookId != bookId) return;
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                openReader(mainDB, tertiaryDB);
            } catch (Exception e) {
                ErrorLogger.log(e);
                handler.post(this::onLoadFailed);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingInfo(LoadingInfo info) {
        if (info.position == bookId && !info.active) onLoadFailed();
    }
}
