package com.bravano.vvportal.pdf;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.search.SearchGroup;
import com.bravano.vvportal.search.highlight.HighlightedHit;
import com.bravano.vvportal.search.view.SearchView;
import com.bravano.vvportal.viewer.ViewerState;
import com.bravano.vvportal.viewer.callback.ViewerControlCallback;
import com.bravano.vvportal.viewer.fragment.AudioProgressDialog;
import com.bravano.vvportal.viewer.fragment.TurningFragment;
import com.bravano.vvportal.viewer.fragment.TurningUpDownFragment;
import com.bravano.vvportal.viewer.fragment.ViewerBarsFragment;
import com.bravano.vvportal.viewer.fragment.ViewerRetainFragment;
import com.bravano.vvportal.viewer.pdf.PdfQuestionHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.loader.MediaLoader;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.OnViewClickListener;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.menu.BookmarkFragment;
import com.bravano.vvportal.viewer.pdf.menu.MenuBookmarkFragment;
import com.bravano.vvportal.viewer.pdf.menu.MenuDialogFragment;
import com.bravano.vvportal.viewer.pdf.menu.MenuThumbnailFragment;
import com.bravano.vvportal.viewer.pdf.model.BookInfo;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.pdf.toolbar.PdfBarsFragment;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;
import com.bravano.vvportal.viewer.questionbank.event.QuestionEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionUpdateEvent;
import com.bravano.vvportal.viewer.video.view.VideoPlayerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The PDF reader. It gets the book's state from the loading screen and shows the pages left-right (a pager of
 * spreads with the flip transformer and zoom) or top-down (a scrolling list), with the header and footer bars,
 * the menu (contents, thumbnails, bookmarks), bookmarks, full-text search, the page links and their media, and
 * the question bank. Trial reading stops at the trial page and offers log-in or buying.
 */
public class BookActivity extends BaseActivity2 implements ViewerBarsFragment.ViewerBarListener,
        BookmarkFragment.BookmarkListener, MenuBookmarkFragment.BookmarkClickListener, MenuThumbnailFragment.PageClickListener,
        PdfLinkView.LinkListener, SearchView.SearchListener {

    public static final String KEY_PDF_STATE_DATA = "KEY_PDF_STATE_DATA";
    private static final String KEY_BOOK_STATE = "KEY_BOOK_STATE";
    private static final String TAG_TURNING = "tag_frag_viewer_turning";
    private static final String TAG_BARS = "tag_frag_viewer_bars";
    private static final String TAG_MENU = "tag_frag_viewer_menu";
    private static final String TAG_RETAIN = "tag_frag_viewer_retain";
    private static final String TAG_AUDIO = "tag_frag_viewer_audio";

    public PdfViewState pdfViewState;
    public BookInfo bookInfo;

    // left-right reader switches
    public boolean skipFlip;
    public boolean zoomLocked;
    public boolean spreadMode;
    public boolean forceSingle;
    // top-down reader: a page jump was asked for (the scroll then settles on requestedPage)
    public boolean pageJumpRequested;
    public boolean isLandscape;
    public boolean isSinglePage;

    public TurningFragment turningFragment;
    public TurningUpDownFragment upDownFragment;
    private PdfBarsFragment barsFragment;
    private ViewerRetainFragment retainFragment;
    private SearchView searchView;
    private ProgressDialog progressDialog;

    private final MediaLoader mediaLoader = new MediaLoader();
    private MediaItem mediaController;
    private OnViewClickListener mediaListener;
    private HashSet<Integer> highlightedPages = new HashSet<>();
    private VideoPlayerView sharedVideoView;
    private int videoPlayState;

    private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLoadedMedia();
        }
    };

    // the download engine made a page this reader asked for (BookLauncher.syncMarks): its spread shows it
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (turningFragment != null) turningFragment.pageManager.resumePageMedia(PageLayout.getSpreadPages(turningFragment.isTablet,
                    turningFragment.isSinglePage, pdfViewState.flipRight, pdfViewState.viewWidth, intent.getIntExtra("jumpPageNo", 0))[0]);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pdfViewState = savedInstanceState != null
                ? (PdfViewState) savedInstanceState.getSerializable(KEY_BOOK_STATE)
                : (PdfViewState) getIntent().getSerializableExtra(KEY_PDF_STATE_DATA);
        if (pdfViewState == null) {
            finish();
            return;
        }
        currentBookId = pdfViewState.bookId;
        currentItemType = pdfViewState.bookType;
        bookInfo = loadBookInfo(pdfViewState.bookId);
        if (bookInfo != null) ScreenHelper.applyPortraitLock(this);

        isLandscape = DisplayUtils.isLandscape();
        spreadMode = isLandscape && !pdfViewState.isCropMode;
        isSinglePage = !spreadMode;
        pdfViewState.isDoublePage = spreadMode;
        if (pdfViewState.requestedPage <= 0) pdfViewState.requestedPage = pdfViewState.pageScale;

        setContentView(R.layout.viewer_activity_book);
        mediaLoader.setViewState(pdfViewState);
        BroadcastHelper.registerReceiver(mediaReceiver, new IntentFilter("com.bravano.vvportal.viewer.media.data.load.complete"));
        BroadcastHelper.registerReceiver(pageReceiver, new IntentFilter("com.bravano.vvportal.viewer.download.pdf.jump.over"));
        EventBus.getDefault().register(this);

        FragmentManager fm = getFragmentManager();
        retainFragment = (ViewerRetainFragment) fm.findFragmentByTag(TAG_RETAIN);
        if (retainFragment == null) {
            retainFragment = new ViewerRetainFragment();
            fm.beginTransaction().add(retainFragment, TAG_RETAIN).commit();
        }
        ViewerBookGestureDetectorView gestureView = (ViewerBookGestureDetectorView) findViewById(R.id.gd_viewer_book);
        if (pdfViewState.isSwipeMode) {
            upDownFragment = (TurningUpDownFragment) fm.findFragmentByTag(TAG_TURNING);
            if (upDownFragment == null) {
                upDownFragment = TurningUpDownFragment.newInstance();
                fm.beginTransaction().add(R.id.fl_viewer_book, upDownFragment, TAG_TURNING).commit();
            }
            upDownFragment.setTurningListener(controlCallback);
            gestureView.setGestureCallback(upDownFragment.getGestureListener());
        } else {
            turningFragment = (TurningFragment) fm.findFragmentByTag(TAG_TURNING);
            if (turningFragment == null) {
                turningFragment = TurningFragment.newInstance();
                fm.beginTransaction().add(R.id.fl_viewer_book, turningFragment, TAG_TURNING).commit();
            }
            turningFragment.setViewerCallback(controlCallback);
            gestureView.setGestureCallback(turningFragment.getGestureListener());
        }
        barsFragment = (PdfBarsFragment) fm.findFragmentByTag(TAG_BARS);
        if (barsFragment == null) {
            barsFragment = PdfBarsFragment.newInstance();
            fm.beginTransaction().add(R.id.fl_viewer_bars, barsFragment, TAG_BARS).commit();
        }
        fm.executePendingTransactions();
        VVPApplication.setBookOpened(pdfViewState.bookId, true);
        if (pdfViewState.startTime == 0) pdfViewState.startTime = System.currentTimeMillis();
        pdfViewState.recordOpenClose(currentPage(), true);
    }

    private static BookInfo loadBookInfo(int bookId) {
        TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            return ContentDao2.getInstance().queryBookInfo(db, bookId);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_BOOK_STATE, pdfViewState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (turningFragment != null) turningFragment.pauseMedia();
        if (upDownFragment != null) upDownFragment.onPagePaused();
        if (pdfViewState != null) {
            // the reading position, read again when the book opens next time
            pdfViewState.readProgress = pdfViewState.viewWidth > 0 ? (float) currentPage() / pdfViewState.viewWidth : 0f;
            final int bookId = pdfViewState.bookId, page = currentPage();
            VVPApplication.instance.executor.execute(() -> {
                MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    DatabaseTasks.updateRecord(mainDB, bookId, page);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            });
            BookLauncher.getInstance().recordLastOpenTime(pdfViewState.bookId, pdfViewState.bookType);
            if (isFinishing()) pdfViewState.recordOpenClose(currentPage(), false);
        }
    }

    @Override
    protected void onDestroy() {
        if (pdfViewState != null) {
            EventBus.getDefault().unregister(this);
            BroadcastHelper.unregisterReceiver(mediaReceiver);
            BroadcastHelper.unregisterReceiver(pageReceiver);
            mediaLoader.clearAll();
            stopService(new Intent(this, PDFMediaService.class));
            VVPApplication.setBookOpened(pdfViewState.bookId, false);
        }
        super.onDestroy();
    }

    // ================= pages =================

    /** The page the reader shows now (the left page of a spread). */
    public int currentPage() {
        return pdfViewState.isSwipeMode ? pdfViewState.currentPage : pdfViewState.pageScale;
    }

    /** Trial reading: the last page that may be shown, or the last page of the book. */
    public int lastOpenPage() {
        return pdfViewState.pageLimited ? Math.min(pdfViewState.offsetY, pdfViewState.viewWidth) : pdfViewState.viewWidth;
    }

    public void jumpToPage(int page) {
        int target = PageLayout.clampPage(page, pdfViewState.viewWidth);
        if (pdfViewState.pageLimited && target > pdfViewState.offsetY) {
            target = pdfViewState.offsetY;
            showTrialGate();
        }
        if (upDownFragment != null) {
            pageJumpRequested = true;
            pdfViewState.requestedPage = target;
            upDownFragment.scrollToPage(target);
        } else if (turningFragment != null) {
            turningFragment.jumpToPage(target);
        }
    }

    private void showTrialGate() {
        if (barsFragment != null) {
            viewerStateBarsOn();
            if (pdfViewState.book != null && pdfViewState.book.categoryId == 3) barsFragment.showBuyButton();
        }
    }

    private void viewerStateBarsOn() {
        if (!pdfViewState.barsVisible) barsFragment.toggleBars();
        pdfViewState.barsLocked = true;
    }

    public void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, null, true, true);
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    // ================= ViewerControlCallback (the turning fragments' calls) =================

    public final ViewerControlCallback controlCallback = new ControlCallback();

    private class ControlCallback implements ViewerControlCallback {

        @Override
        public void onShowMenu() {
            if (barsFragment != null) barsFragment.updatePageNumber();
        }

        @Override
        public void onHideMenu() {
            if (barsFragment != null && pdfViewState.barsVisible) barsFragment.toggleBars();
        }

        @Override
        public void onPageChange() {
            if (barsFragment != null) barsFragment.updatePageNumber();
        }

        @Override
        public void onReset() {
            if (barsFragment != null) barsFragment.toggleBars();
        }

        @Override
        public void onTap() {
            onReset();
        }

        @Override
        public void onLayoutChange() {
            mediaLoader.clearAll();
        }

        @Override
        public MediaItem getMediaController() {
            return mediaController;
        }

        @Override
        public void onMediaStop() {
            stopService(new Intent(BookActivity.this, PDFMediaService.class));
        }

        @Override
        public void setMediaListener(OnViewClickListener onViewClickListener) {
            mediaListener = onViewClickListener;
        }

        @Override
        public void setHighlightedPages(HashSet<Integer> pages) {
            highlightedPages = pages;
            int page = BookActivity.this.currentPage();
            if (pdfViewState.pageLimited && page > pdfViewState.offsetY) {
                jumpToPage(pdfViewState.offsetY);
                return;
            }
            if (barsFragment != null) barsFragment.updatePageNumber();
            // the pages about this one that are not made yet go first in the download engine
            BookLauncher.getInstance().syncMarks(pdfViewState.bookId, page, isSinglePage, pdfViewState.bookType, lastOpenPage(), false);
            ArrayList<Integer> list = new ArrayList<>(pages);
            Collections.sort(list);
            mediaLoader.loadPages(new HashSet<>(pages), list, null, false, false);
        }

        @Override
        public void setHighlights(HashSet<Integer> searchList, ArrayList<Integer> positionList) {
            if (barsFragment != null) barsFragment.updatePageNumber();
        }

        @Override
        public void setLocked(boolean locked) {
            if (barsFragment != null) barsFragment.setMarked(locked);
        }
    }

    private void showLoadedMedia() {
        if (turningFragment != null) {
            turningFragment.showMediaItems(mediaLoader.pageGroups, highlightedPages, null);
        } else if (upDownFragment != null) {
            upDownFragment.showMediaItems(mediaLoader.pageGroups, highlightedPages, null);
        }
    }

    // ================= bars =================

    @Override
    public void onBookMark() {
        if (turningFragment != null) {
            turningFragment.toggleCurrentMark();
        } else if (upDownFragment != null) {
            upDownFragment.toggleCurrentPage();
        }
    }

    @Override
    public void onMediaControlButtonClicked(View view) {
        AudioProgressDialog.newInstance().show(getFragmentManager(), TAG_AUDIO);
    }

    @Override
    public void onQuit() {
        finish();
    }

    @Override
    public void openLoginPage(boolean fromViewer) {
        super.openLoginPage(fromViewer);
    }

    @Override
    public void openBuyPage(ViewerState state) {
        super.openBuyPage(state);
    }

    public void showMenu() {
        if (getFragmentManager().findFragmentByTag(TAG_MENU) == null) {
            MenuDialogFragment.newInstance().show(getFragmentManager(), TAG_MENU);
        }
    }

    public void onMenuDismissed() {
        if (barsFragment != null) barsFragment.scheduleAutoHide();
    }

    public void showSearch() {
        if (searchView == null) {
            searchView = new SearchView(this);
            searchView.setBook(pdfViewState.bookId, lastOpenPage(), this);
            ((FrameLayout) findViewById(R.id.fl_viewer_search)).addView(searchView);
        }
        findViewById(R.id.fl_viewer_search).setVisibility(View.VISIBLE);
    }

    public void shareBook() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, pdfViewState.bookName);
        startActivity(Intent.createChooser(send, pdfViewState.bookName));
    }

    // ================= menu =================

    @Override
    public void onBookmarkClick(int pageNo) {
        dismissMenu();
        jumpToPage(pageNo);
    }

    @Override
    public void onPageClick(int page) {
        dismissMenu();
        jumpToPage(page);
    }

    private void dismissMenu() {
        MenuDialogFragment menu = (MenuDialogFragment) getFragmentManager().findFragmentByTag(TAG_MENU);
        if (menu != null) menu.dismissAllowingStateLoss();
    }

    // ================= search =================

    @Override
    public void onSearchResults(List<HighlightedHit> hits, Map<Integer, SearchGroup> groups) {
        if (retainFragment != null) retainFragment.setSearchResults(android.util.Pair.create(hits, groups));
    }

    @Override
    public void onSearchResultClick(int pageNo) {
        findViewById(R.id.fl_viewer_search).setVisibility(View.GONE);
        jumpToPage(pageNo);
    }

    // ================= links and media =================

    @Override
    public void onLinkShown(MediaItem item) {
    }

    @Override
    public void onLinkBound(PdfLinkView linkView, MediaItem item) {
        mediaController = item;
        mediaListener = linkView;
        // the link's own content: a full-screen video (4), an image (5) or alt text (6)
        if (item.mediaId == 4 || item.mediaId == 5 || item.mediaId == 6) linkView.openLinkContent();
    }

    @Override
    public void onLinkHidden(MediaItem item) {
        if (item != null && item.equals(mediaController)) mediaController = null;
    }

    @Override
    public void onLinkPlay(MediaItem item) {
        if (item.tags == null || item.tags.isEmpty()) return;
        HashMap<String, String> media = item.tags.get(0);
        String path = ImageUtils.getDecryptedCachePath(pdfViewState.bookId, media.get("KEY_FILE_NAME"), media.get("KEY_MEDIA_PWD"));
        if (path == null) return;
        Intent intent = new Intent(this, PDFMediaService.class).setAction(PDFMediaService.ACTION_PLAY)
                .putExtra(PDFMediaService.KEY_FILE_PATH, path)
                .putExtra(PDFMediaService.KEY_START_TIME, parseSeconds(media.get("KEY_START_TIME")))
                .putExtra(PDFMediaService.KEY_END_TIME, parseSeconds(media.get("KEY_END_TIME")))
                .putExtra(PDFMediaService.KEY_LINK_ID, item.pageNum)
                .putExtra(PDFMediaService.KEY_URL_INDEX, 0);
        startService(intent);
    }

    private static int parseSeconds(String value) {
        try {
            return value == null ? 0 : (int) Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onLinkFinished(boolean finish) {
        hideProgress();
    }

    /** {startOffset, current, duration, ratio, linkId, urlIndex} of the audio now playing. */
    public String[] getAudioParams() {
        return PDFMediaService.getAudioParams();
    }

    public void seekAudio(int pos, int linkId, int urlIndex) {
        startService(new Intent(this, PDFMediaService.class).setAction(PDFMediaService.ACTION_SEEK)
                .putExtra(PDFMediaService.KEY_SEEK_TIME, pos).putExtra(PDFMediaService.KEY_LINK_ID, linkId)
                .putExtra(PDFMediaService.KEY_URL_INDEX, urlIndex));
    }

    public VideoPlayerView getSharedVideoView() {
        return sharedVideoView;
    }

    public void setSharedVideoView(VideoPlayerView view) {
        sharedVideoView = view;
    }

    /** 1 paused, 2 playing. */
    public void setVideoPlayState(int state) {
        videoPlayState = state;
        if (state == 2) controlCallback.onMediaStop();
    }

    // ================= question bank =================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionEvent(final QuestionEvent event) {
        final Question question = event.question;
        if (question == null || VVPApplication.instance.member == null) return;
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    answerQuestion(question, input.getText().toString());
                    event.linkView.refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Records the member's answer to a question, checks it, saves it and the page's check state. */
    public void answerQuestion(final Question question, String answer) {
        if (question.questionType == 4) {
            PdfQuestionHelper.addUserAnswer(question, answer);
        } else {
            ArrayList<com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem> selections = new ArrayList<>();
            for (com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem item : question.answers) {
                selections.add(new com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem(item,
                        item.content.equalsIgnoreCase(answer.trim())));
            }
            PdfQuestionHelper.applySelections(question, selections);
        }
        VVPApplication.instance.executor.execute(() -> PdfQuestionHelper.saveAnswerRecord(question));
        PdfQuestionHelper.saveAndPostState(spreadMode, false, pdfViewState, question.result.correct);
        EventBus.getDefault().post(new QuestionUpdateEvent(question));
    }
}
