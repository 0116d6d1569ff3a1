/*
 * Runs a paged EPUB reader screen built from a view pager of chapter pages, a tool bar fragment,
 * an alt-text fragment and a renderer (EpubContract.EpubView) that is assigned only through
 * setEpubView. onCreate restores or receives an EpubState, derives screen and margin sizes, builds
 * the pager and tool bar, installs the bookmark and pager listeners, registers on the EventBus,
 * and on a first start asks for the section to be loaded. Navigation requests from the tool bar,
 * the bookmark menus and bus events all end in goToPage, which records a page mark, moves the
 * pager and posts a PageChangeEvent. PageEvent and IntValue messages then report each page's
 * position inside its chapter and the computed page count, which drive the bookmark state, the
 * reading progress and the tool bar seek bar. All of these paths share epubState, the page
 * counters and three lazily created maps keyed by page number.
 */
package com.bravano.vvportal.epubx.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.epub.EpubContract;
import com.bravano.vvportal.epub.EpubViewImpl;
import com.bravano.vvportal.epubx.activity.fragment.ReaderPagerAdapter;
import com.bravano.vvportal.epubx.activity.fragment.ShowAltFragment;
import com.bravano.vvportal.epubx.activity.model.AltContent;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.epubx.activity.view.CustomViewPager;
import com.bravano.vvportal.epubx.activity.view.ReaderWebView;
import com.bravano.vvportal.epubx.event.BooleanState;
import com.bravano.vvportal.epubx.event.IntValue;
import com.bravano.vvportal.epubx.event.LabelledIndex;
import com.bravano.vvportal.epubx.event.NumberedText;
import com.bravano.vvportal.epubx.event.PageChangeEvent;
import com.bravano.vvportal.epubx.event.PageEvent;
import com.bravano.vvportal.epubx.event.PageFlag;
import com.bravano.vvportal.epubx.event.PageOffsetEvent;
import com.bravano.vvportal.epubx.event.PagingStateEvent;
import com.bravano.vvportal.epubx.event.SearchResultEvent;
import com.bravano.vvportal.epubx.event.ShowAltDataEvent;
import com.bravano.vvportal.epubx.event.StringValue;
import com.bravano.vvportal.epubx.event.TurnChapterEvent;
import com.bravano.vvportal.epubx.event.ViewerStyle;
import com.bravano.vvportal.epubx.menu.BookmarkFragment;
import com.bravano.vvportal.epubx.menu.BookmarkMenuFragment;
import com.bravano.vvportal.epubx.menu.MenuDialog;
import com.bravano.vvportal.epubx.search.result.SearchResult;
import com.bravano.vvportal.epubx.toolbar.ToolBarFragment;
import com.bravano.vvportal.epubx.turning.PageVisibilityListener;
import com.bravano.vvportal.epubx.turning.PageVisibilityRegistry;
import com.bravano.vvportal.epubx.util.EpubMetrics;
import com.bravano.vvportal.epubx.util.PageBuilder;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.epub.EpubPageSaveTask;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EPubX2Activity extends BaseActivity2 implements EpubContract.EpubPresenter,
        EpubActivity2,
        ShowAltFragment.Callback,
        PageVisibilityListener,
        EpubPageSaveTask.Listener{

    /**
     * Serializable reader state shared with the pager adapter and the tool bar fragment; it comes
     * from the saved bundle or the launch intent and is written back in onSaveInstanceState.
     */
    public EpubState epubState;
    public @BindView(R.id.epubx2_left_bookmark)
    ImageView mLeftBookmark;
    public @BindView(R.id.epub_wv_view_pager)
    CustomViewPager mViewPager;
    private Handler handler;
    public @BindView(R.id.epubx2_root_group)
    ViewGroup rootGroup;
    /**
     * Null until setEpubView runs, so anything that calls the renderer depends on onCreate
     * constructing the EpubViewImpl before setupViewPager.
     */
    private EpubContract.EpubView pageRenderer;
    public WebView webView;
    ReaderPagerAdapter pagerAdapter;
    /**
     * At most one save task is held; its listener is cleared before the reference is dropped, so a
     * task that finishes later does not call back into this activity.
     */
    private EpubPageSaveTask loadTask;
    /**
     * Kept so that the next keepScreenOn call can cancel the pending flag reset before scheduling
     * a new one.
     */
    private Runnable keepScreenOnReset;
    private View progressView;
    private CompositeDisposable rxManager;
    /**
     * Key under which this activity is registered in turningHelper; after any advanceTurn call it
     * is 1, and setBookmarkVisible dispatches to that same key.
     */
    private int turnCount = 0;
    private ToolBarCallback toolBarCallback = null;
    private ToolBarFragment toolBar = null;
    /**
     * Set while a load task runs; loadBook clears it whenever it cancels an existing task.
     */
    private boolean contentLoading = false;
    /**
     * Cleared when onSectionLoaded accepts a section and set again at the end of setupViewPager;
     * resetState releases the renderer only while this is true.
     */
    private boolean ready = true;
    /**
     * Set when the state is restored from a bundle, so the next toggleBookmark call re-adds the
     * placeholder bookmark that onSaveInstanceState removed.
     */
    private boolean bookmarkDirty = false;
    private BookmarkFragment.OnBookmarkClickListener scrollListener = null;
    private BookmarkMenuFragment.OnBookmarkClickListener pageDataListener = null;
    public PageVisibilityRegistry turningHelper = null;
    /**
     * Page number to chapter title; the three maps are created on first write, emptied by
     * clearPageData and dropped by resetState.
     */
    private HashMap<Integer, String> pageTitles = null;
    /**
     * Page number to mark value: -2 when alt items exist, -1 for the current page with saved
     * progress, otherwise the start offset passed to goToPage.
     */
    private HashMap<Integer, Integer> pageMarks = null;
    /**
     * Page number to that chapter's page count as reported by the last PageEvent; used as a
     * fallback offset when the renderer has no chapter info.
     */
    private HashMap<Integer, Integer> pageOffsets = null;
    private boolean pendingRefresh = false;
    /**
     * 1 after disablePaging (an explicit jump is in flight, swipes blocked), 2 once a PageEvent
     * arrives; onPageSelected handles swipes differently in each mode.
     */
    private int pagingMode = 2;
    private int lastTurnType = 3;
    private boolean resetPaging = false;
    private String themeColor = "blue";
    private boolean transitioning = false;
    private boolean toolBarShown = false;
    /**
     * First rendered page of the current chapter in whole-book numbering, passed to the tool bar
     * page indicator.
     */
    private int pageStartIndex = 0;
    /**
     * Page count from the renderer plus one slot, or two in double-page mode, when the book is
     * paged; 0 means not yet computed.
     */
    private int computedPageCount = 0;
    /**
     * One-based position of the shown page inside its chapter, and the chapter's page count; a
     * start of 0 means no position is known yet.
     */
    private int groupStartPage = 0;
    private int groupPageCount = 1;
    private int currentPage = 0;
    private int totalPages = 0;
    private boolean altDirty = false;
    private GestureDetector gestureDetector = null;

    /**
     * Starts a fresh EpubPageSaveTask for the current item, replacing any task already running;
     * onFinished is its completion callback.
     */
    private void loadBook() {
        if (loadTask != null) {
            loadTask.setListener(null);
            loadTask.cancel(true);
            loadTask = null;
            contentLoading = false;
        }
        // Only reached with the flag still set when no task is held, because the branch above
        // clears it whenever it cancels one.
        if (contentLoading) return;
        // In paged mode the page number is clamped to the page count, e.g. pageNo 12 with
        // pageCount 10 becomes 10 before the task receives it.
        if (epubState.paged) {
            epubState.pageNo = epubState.pageNo > epubState.pageCount ?
                    epubState.pageCount : epubState.pageNo;
        }
        loadTask = new EpubPageSaveTask(this, true,
                epubState.section.columns, epubState.itemType,
                epubState.pageNo, epubState.pageProgress);
        loadTask.executeOnExecutor(VVPApplication.instance.executor);
        contentLoading = true;
    }

    private void refreshToolBar() {
        if (toolBar != null) toolBar.refresh();
    }

    /**
     * The renderer must be opened and given the book paths before computeTotalPages, because in
     * non-paged mode the total comes from the renderer; loadPages, refreshPageMarks and the
     * adapter all then use that total.
     */
    private void setupViewPager() {
        // Screen sizes are stored in pixels by readState, while the renderer is opened with dp
        // values.
        int sw = EpubMetrics.toDp(this, epubState.screenWidth);
        int sh = EpubMetrics.toDp(this, epubState.screenHeight);
        pageRenderer.open(sw, sh);
        pageRenderer.setBookPaths(epubState.bookPath, epubState.resourcePath, epubState.fontPath, epubState.stylePath);
        // When the renderer reports it is already loaded, double-page layout is turned off and
        // pageShifted records that it was switched.
        if (pageRenderer.isLoaded() && epubState.doublePage) {
            epubState.doublePage = false;
            epubState.pageShifted = true;
        } else {
            epubState.pageShifted = false;
        }
        computeTotalPages();
        loadPages(epubState.itemType, epubState.chapterIndex, epubState.chapterProgress,
                epubState.fontFamily, epubState.doublePage, totalPages);
        refreshPageMarks(totalPages);
        resetPaging = false;
        mViewPager.setPagingEnabled(true);
        FragmentManager fm = getFragmentManager();
        pagerAdapter = new ReaderPagerAdapter(fm, epubState,
                totalPages, pendingRefresh);
        mViewPager.setAdapter(pagerAdapter);
        // Pager positions are zero-based while pageNo is one-based.
        mViewPager.setCurrentItem(epubState.pageNo - 1);
        // The table of contents is requested only when the list exists but is empty, and hasMenu
        // then reflects whether the renderer filled it.
        if (epubState.menuItems != null && epubState.menuItems.isEmpty()) {
            pageRenderer.loadToc(epubState.itemType, epubState.menuItems);
            epubState.hasMenu = !epubState.menuItems.isEmpty();
        }
        // The web view is passed to renderPage, so it has to be attached first.
        addWebView();
        pageRenderer.renderPage(epubState.contentPath, epubState.bookPath,
                epubState.doublePage, epubState.pageShifted, webView,
                epubState.itemType, epubState.chapterIndex, epubState.chapterProgress,
                epubState.fontFamily, epubState.paged, totalPages, pendingRefresh,
                sw, sh);
        if (!toolBarShown) {
            pageRenderer.setNightMode(false);
        }
        ready = true;
    }

    /**
     * Each call creates a new invisible, full-size ReaderWebView on the application context and
     * appends it to the root group.
     */
    private void addWebView() {
        webView = new ReaderWebView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setVisibility(View.INVISIBLE);
        rootGroup.addView(webView, params);
    }

    private void setupPageListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // In mode 1 swiping is re-enabled only on the position one past the last chapter
                // page, so normal pages stay locked until a PageEvent sets mode 2.
                if (pagingMode == 1) {
                    if (position == totalPages) {
                        mViewPager.setPagingEnabled(true);
                    } else {
                        mViewPager.setPagingEnabled(false);
                    }
                    // A renderer that is neither paged nor scrollable only needs the page number
                    // recorded; otherwise a PagingStateEvent is posted with the new page.
                    if (!pageRenderer.isPaged() && !pageRenderer.isScrollable()) {
                        epubState.pageNo = currentPage = position + 1;
                    } else {
                        // This tests pageNo before it is overwritten, so state 2 is posted when
                        // leaving the extra page after the last chapter and state 3 for any other
                        // move.
                        if (epubState.paged && epubState.pageNo == epubState.pageCount + 1) {
                            epubState.pageNo = currentPage = position + 1;
                            EventBus.getDefault().post(new PagingStateEvent(2, currentPage));
                            return;
                        }
                        epubState.pageNo = currentPage = position + 1;
                        EventBus.getDefault().post(new PagingStateEvent(3, currentPage));
                    }
                } else if (pagingMode == 2) {
                    // In mode 2 the chapter group of the destination is derived from the swipe
                    // direction, so a forward swipe lands on a chapter's first page and a backward
                    // swipe on its last.
                    if (!pageRenderer.isPaged() && !pageRenderer.isScrollable()) {
                        int dst = position + 1;
                        int diff;
                        if (dst <= totalPages) {
                            PagePosition sc = pageRenderer.getChapterInfo(dst);
                            if (sc != null) {
                                diff = dst - currentPage;
                                // Example for a chapter spanning pages 11 to 15: forward gives
                                // pageStartIndex 11 (12 in double-page mode), groupStartPage 1,
                                // groupPageCount 5; backward gives pageStartIndex 15,
                                // groupStartPage 5, groupPageCount 5.
                                if (diff > 0) {
                                    pageStartIndex = sc.getStartPage();
                                    groupStartPage = 1;
                                    if (epubState.doublePage) {
                                        pageStartIndex = pageStartIndex + 1;
                                    }
                                    groupPageCount = sc.getEndPage() - sc.getStartPage() + 1;
                                } else {
                                    pageStartIndex = sc.getEndPage();
                                    groupStartPage = sc.getEndPage() - sc.getStartPage() + 1;
                                    groupPageCount = groupStartPage;
                                }
                            } else {
                                // Without chapter info the group size falls back to the count
                                // stored by onPageEvent; pageStartIndex keeps its previous value
                                // in this case.
                                diff = dst - currentPage;
                                if (diff > 0) {
                                    groupStartPage = 1;
                                    groupPageCount = getPageOffset(dst);
                                } else {
                                    groupPageCount = getPageOffset(dst);
                                    groupStartPage = groupPageCount;
                                }
                            }
                        }
                        // Only the extra page after the last chapter is beyond totalPages, and
                        // entering it collapses the tool bar.
                        if (epubState.paged && dst > totalPages) {
                            hideToolBar();
                        }
                        epubState.pageNo = currentPage = dst;
                        // The tool bar is told about the move only once the page count has been
                        // computed.
                        if (computedPageCount > 0) {
                            notifyPageChanged(pageStartIndex, computedPageCount, dst);
                        }
                        // A group start of 0 means no position has been reported yet, so bookmark
                        // and progress updates are skipped.
                        if (groupStartPage > 0) {
                            refreshBookmark(groupStartPage, groupPageCount, dst);
                            updateProgress(groupStartPage, groupPageCount, dst);
                        }
                    } else {
                        if (epubState.paged && epubState.pageNo == epubState.pageCount + 1) {
                            epubState.pageNo = currentPage = position + 1;
                            EventBus.getDefault().post(new PagingStateEvent(2, currentPage));
                            return;
                        }
                        epubState.pageNo = currentPage = position + 1;
                        EventBus.getDefault().post(new PagingStateEvent(3, currentPage));
                    }
                }
            }
        });
    }

    private void initScrollListener() {
        if (scrollListener != null) return;

        // Created once; the bookmark list gets it through getScrollListener.
        scrollListener = (pubCode, progress, position) -> {
            // progress arrives scaled by 100000
            float pp = progress / 100000f;
            epubState.pageProgress = pp;
            PagePosition pt = pageRenderer.getPageForProgress(pubCode, pp);
            if (pt != null && !pt.isInvalid()) {
                // In double-page mode an odd start page is moved right; in single-page mode an odd
                // start is moved left only when the caller passes position 1.
                if (epubState.doublePage && pt.getStartPage() % 2 == 1) {
                    pt.shiftToRight();
                }
                else if (position == 1 && pt.getStartPage() % 2 == 1) {
                    pt.shiftToLeft();
                }
            }
            else {
                // When the renderer cannot map the progress, the jump goes to offset 0 of that
                // chapter.
                pt = new PagePosition(pubCode, 0);
            }
            openPage(4, pt);
        };
    }

    private void initPageDataListener() {
        if (pageDataListener != null) return;

        // Created once and exposed through getPageDataListener; entries whose page number exceeds
        // totalPages are ignored.
        pageDataListener = (epubPageData) -> {
            if (epubPageData.pageNo <= totalPages) {
                disablePaging();
                // A non-empty href makes this an anchor jump (turn type 5) carrying the href;
                // otherwise a plain page turn (type 3) to offset 0.
                int turnType = epubPageData.href != null && !epubPageData.href.isEmpty() ? 5 : 3;
                PagePosition pageTarget = new PagePosition(epubPageData.pageNo, 0);
                if (epubPageData.href != null && !epubPageData.href.isEmpty()) {
                    pageTarget.setAnchor(epubPageData.pageNo, epubPageData.href);
                }
                openPage(turnType, pageTarget);
            }
        };
    }

    private void hideToolBar() {
        if (toolBar != null) toolBar.collapse();
    }

    /**
     * After a recreation the fragment manager already holds the tool bar under its tag, so it is
     * reused instead of adding a second one.
     */
    private void bindToolBar() {
        FragmentManager fm = getFragmentManager();
        toolBar = (ToolBarFragment) fm.findFragmentByTag("tag_frag_epubx_tool_bar");
        if (toolBar == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            toolBar = ToolBarFragment.newInstance(epubState);
            transaction.add(R.id.rl_epubx2_tool_bar_container, toolBar, "tag_frag_epubx_tool_bar");
            transaction.show(toolBar).commit();
        }
    }

    /**
     * Must follow bindToolBar, which guarantees toolBar is set.
     */
    private void registerToolBarCallback() {
        toolBarCallback = new ToolBarCallback();
        toolBar.setListener(toolBarCallback);
    }

    /**
     * With showMenuOnBack set, back opens the menu (first expanding the tool bar menu when the
     * bars are visible) instead of leaving the reader.
     */
    private void handleBack() {
        if (epubState.showMenuOnBack) {
            if (epubState.barsVisible) {
                toolBar.expandMenu();
            }
            showMenu();
        } else {
            exitReader();
        }
    }

    // Keeps the screen on for four minutes after the last interaction.
    private void keepScreenOn() {
        if (keepScreenOnReset != null) {
            handler.removeCallbacks(keepScreenOnReset);
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keepScreenOnReset = () ->
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(keepScreenOnReset, 240000L);
    }

    /**
     * Asks BookLauncher to delete the app cache directory in the background.
     */
    private void initCachePath() {
        BookLauncher.getInstance().deleteFileAsync(getCacheDir().getAbsolutePath());
    }

    /**
     * Detaches the listener and drops the reference without cancelling the task.
     */
    private void releaseLoadTask() {
        if (loadTask != null) {
            loadTask.setListener(null);
            loadTask = null;
        }
    }

    /**
     * The order is renderer reset, a new save task from loadBook, cache deletion, then
     * releaseLoadTask, which clears that task's listener before the activity's own exit steps and
     * the default back handling finish the screen.
     */
    private void exitReader() {
        pageRenderer.reset();
        loadBook();
        initCachePath();
        releaseLoadTask();
        prepareExit();
        finishExit();
        super.onBackPressed();
    }

    /**
     * epubState.progressShown keeps a single overlay on screen; the overlay consumes every touch
     * so the page beneath cannot be used while it is shown.
     */
    private void showProgressDialog() {
        if (epubState.progressShown) return;
        progressView = LayoutInflater.from(this).inflate(R.layout.dialog_epubx_progress,
                rootGroup, false);
        progressView.setOnTouchListener((v, event) -> true);
        View loadingBg = progressView.findViewById(R.id.bg_epubx_progress);
        loadingBg.setBackground(epubState.nightMode ? getResources().getDrawable(R.drawable.bg_corner_toast_night)
                : getResources().getDrawable(R.drawable.bg_corner_toast));
        rootGroup.addView(progressView);
        epubState.progressShown = true;
    }

    /**
     * Navigates first, then closes the menu dialog if it is open; dismissAllowingStateLoss avoids
     * an exception when state has already been saved.
     */
    private void openPage(int turnPage, PagePosition pageTarget) {
        goToPage(turnPage, pageTarget, false);
        FragmentManager fm = getFragmentManager();
        MenuDialog menuDialog = (MenuDialog) fm.findFragmentByTag("tag_frag_epub_menu");
        if (menuDialog != null) menuDialog.dismissAllowingStateLoss();
    }

    /**
     * The visibility registry and handler are created before anything else because advanceTurn and
     * keepScreenOn use them; a saved bundle takes priority over the launch intent.
     */
    private void readState(Bundle savedInstanceState) {
        turningHelper = new PageVisibilityRegistry();
        handler = new Handler();
        if (savedInstanceState != null) {
            epubState = ((EpubState) savedInstanceState.getSerializable("KEY_EPUBX_STATE"));
            bookmarkDirty = true;
        } else {
            epubState = ((EpubState) getIntent().getSerializableExtra("KEY_EPUBX_STATE_DATA"));
        }
        if (epubState != null) {
            currentBookId = epubState.section.type;
            currentItemType = epubState.section.columns;
            // Double-page layout follows the current orientation on every creation, not the saved
            // value.
            epubState.doublePage = DisplayUtils.isLandscape();
            DisplayMetrics dm = DisplayUtils.getDisplayMetrics2();
            String sample = "test";
            int sz = getResources().getDimensionPixelSize(R.dimen.epubx_tv_text_size);
            // The first value measured for a sample string at the reader text size is added to
            // twice the top and bottom margin dimensions.
            int[] fl = ScreenHelper.measureTextLines(this,
                    sample, sz, 0, dm.widthPixels, true);
            epubState.wvMarginH = getResources().getDimensionPixelSize(R.dimen.epubx_wv_margin_h);
            epubState.topMargin = 2 * getResources().getDimensionPixelSize(R.dimen.epubx_tv_top_margin_v)
                    + fl[0];
            epubState.bottomMargin = 2 * getResources().getDimensionPixelSize(R.dimen.epubx_tv_bot_margin_v)
                    + fl[0];
            // Despite the local names, sh holds the display width and sv the height, both in
            // pixels.
            int sh = dm.widthPixels;
            int sv = dm.heightPixels;
            epubState.screenWidth = sh;
            epubState.screenHeight = sv;
            currentPage = epubState.pageNo;
        }
    }

    /**
     * Scans from the start page up to totalPages, collecting matches per page; returns true as
     * soon as more than 20 results are held, and false after reaching the last page.
     */
    private boolean searchForward(ArrayList<SearchResult> results, int currentPage, String pattern) {
        for (int i = currentPage; i <= totalPages; i++) {
            String chapterHtml = pageRenderer.getChapterTitle(i);
            String chapterTitle = pageRenderer.getPagePath(i);
            PageBuilder.collectMatches(results, i, chapterTitle, chapterHtml, pattern);
            if (results.size() > 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans downward to page 1 with the same cap of more than 20 results, then sorts everything
     * collected, including any forward results already in the list, by SearchResult's natural
     * order.
     */
    private void searchBackward(ArrayList<SearchResult> results, int currentPage, String pattern) {
        for (int i = currentPage; i >= 1; i--) {
            String chapterHtml = pageRenderer.getChapterTitle(i);
            String chapterTitle = pageRenderer.getPagePath(i);
            PageBuilder.collectMatches(results, i, chapterTitle, chapterHtml, pattern);
            if (results.size() > 20) {
                break;
            }
        }
        Collections.sort(results);
    }

    /**
     * Re-registers this activity under key 1 before toggleBookmark runs, because toggleBookmark
     * reports visibility through turningHelper under turnCount.
     */
    private void refreshBookmark(int groupStartPage, int groupPageCount, int currentPage) {
        advanceTurn();
        boolean checked = toggleBookmark(groupStartPage, groupPageCount, currentPage);
        toolBar.setBookmarkChecked(checked);
    }

    /**
     * Decides whether the shown page counts as bookmarked and returns that as the tool bar's
     * checked state, re-adding a placeholder bookmark when the dirty flags ask for it.
     */
    private boolean toggleBookmark(int groupStartPage, int groupPageCount, int currentPage) {
        boolean dirty = false;
        // Positions are fractions of the chapter scaled by 100000.
        int position = (int)((groupStartPage * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
        int nextPagePosition = (int)(((groupStartPage + 1) * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
        int prevPagePosition = (int)(((groupStartPage - 1) * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
        boolean r = false;
        EpubBookmark bookmark = null;
        // Newest bookmarks are checked first; the loop stops on an exact match or, for
        // non-placeholder bookmarks, on one inside the next-page window (single page) or the
        // previous-page window (double page).
        for (int i = epubState.bookmarks.size() - 1; i >= 0; i--) {
            bookmark = epubState.bookmarks.get(i);
            if (bookmark.sectionNo == currentPage && bookmark.position == position) {
                r = true;
                break;
            } else if (bookmark.sectionNo == currentPage && bookmark.position >= position && bookmark.position < nextPagePosition) {
                if (!epubState.doublePage && !bookmark.text.equals("epubx_book_mark")) {
                    dirty = true;
                    r = false;
                    break;
                }
            } else if (bookmark.sectionNo == currentPage && bookmark.position >= prevPagePosition && bookmark.position < position) {
                if (epubState.doublePage && !bookmark.text.equals("epubx_book_mark")) {
                    dirty = true;
                    r = false;
                    break;
                }
            } else {
                r = false;
            }
        }
        // Taken when an exact match was found, when a bookmark is flagged on this page after a
        // restore or a layout change, or when a nearby real bookmark was found.
        if (r || epubState.bookmarkOnPage && bookmarkDirty
                || epubState.bookmarkOnPage && altDirty || dirty) {
            EpubBookmark bookmark1;
            // A plain exact match only sets bookmarkOnPage; with any dirty flag and no exact
            // match, a placeholder bookmark is added at this position and the method reports
            // checked.
            if (!bookmarkDirty && !altDirty && !dirty) {
                epubState.bookmarkOnPage = true;
            } else {
                if (!r) {
                    int isDouble = epubState.doublePage ? 1 : 0;
                    bookmark1 = new EpubBookmark(currentPage, position, "epubx_book_mark", isDouble, 0);
                    epubState.bookmarks.add(bookmark1);
                    epubState.bookmarkOnPage = false;
                    r = true;
                }
                bookmarkDirty = false;
                altDirty = false;
            }
            toolBarCallback.setBookmarkVisible(true);
            return r;
        }
        // No match and no flags: every flag is cleared and the left bookmark icon is hidden.
        epubState.bookmarkOnPage = false;
        bookmarkDirty = false;
        altDirty = false;
        toolBarCallback.setBookmarkVisible(false);
        return r;
    }

    /**
     * Only while the tool bar is shown and not transitioning, the seek bar's first argument
     * becomes the count less two in double-page mode or less one otherwise, e.g. 40 pages
     * single-page gives 39.
     */
    private void updateToolBarPage(int offset) {
        if (toolBarShown && !transitioning) {
            if (epubState.doublePage) {
                toolBar.setSeekRange(offset - 2, 0);
            } else {
                toolBar.setSeekRange(offset - 1, 0);
            }
        }
    }

    /**
     * Clears the page maps and counters, drops the listeners, the tool bar and view references,
     * and releases the renderer only when ready; after this the pager field is null, so onDestroy
     * calls it only after its other cleanup.
     */
    public void resetState() {
        clearPageData();
        pageTitles = null;
        pageMarks = null;
        pageOffsets = null;
        pendingRefresh = false;
        themeColor = "blue";
        transitioning = false;
        toolBarShown = false;
        pageStartIndex = 0;
        computedPageCount = 0;
        groupStartPage = 0;
        groupPageCount = 0;
        currentPage = 0;
        totalPages = 0;
        altDirty = false;
        turnCount = 0;
        if (toolBarCallback != null) {
            toolBarCallback = null;
        }
        if (toolBar != null) {
            toolBar = null;
        }
        if (scrollListener != null) {
            scrollListener = null;
        }
        if (pageDataListener != null) {
            pageDataListener = null;
        }
        if (turningHelper != null) {
            turningHelper.clear();
            turningHelper = null;
        }
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mViewPager = null;
        }
        if (mLeftBookmark != null) {
            mLeftBookmark = null;
        }
        if (ready) pageRenderer.release();
    }

    /**
     * Adds one slot, or two in double-page mode, on top of the renderer's count; the tool bar's
     * onPageSelected treats a destination equal to this count as the extra page after the last
     * chapter.
     */
    public void incrementPageCount() {
        if (epubState.paged) {
            computedPageCount = epubState.doublePage ? computedPageCount + 2 : computedPageCount + 1;
        }
    }

    /**
     * Removes the registration under key 1 if present and adds it again, so the registry holds
     * this activity under key 1 after every call.
     */
    public void advanceTurn() {
        if (turnCount == 1) {
            turningHelper.remove(turnCount);
            turnCount--;
        }
        turnCount++;
        turningHelper.add(turnCount, this);
    }

    @Override
    public void onFinished() {
        // Before exiting, the item type is stored on the application instance together with a flag
        // marking a return to the hidden area.
        VVPApplication.instance.toHiddenAreaPageNo = epubState.itemType;
        VVPApplication.instance.isBackHiddenArea = true;
        exitReader();
    }

    /**
     * Does nothing unless the overlay is shown and exists; progressView keeps its reference after
     * removal.
     */
    public void removeProgressDialog() {
        if (!epubState.progressShown || progressView == null) return;
        rootGroup.removeView(progressView);
        epubState.progressShown = false;
    }

    /**
     * The alt fragment is added with a back stack entry, so popping the stack removes it; onCreate
     * calls this too so an alt fragment restored after recreation is closed.
     */
    @Override
    public void onAltDismissed() {
        FragmentManager fm = getFragmentManager();
        Fragment fragAlt = fm.findFragmentByTag("FRAG_EPUBX_ALT");
        if (fragAlt != null) {
            fm.popBackStackImmediate();
            closeToolBarPanels();
        }
    }

    @Override
    public int getTotalItems() {
        // Includes the extra slot or slots added by incrementPageCount in paged mode.
        return computedPageCount;
    }

    /**
     * Linear scan of pageMarks returning 0 when the page has no entry, which cannot be told apart
     * from a stored 0.
     */
    @Override
    public int getIndexOf(int offset) {
        int index = 0;
        if (pageMarks != null) {
            for (Map.Entry<Integer, Integer> entry : pageMarks.entrySet()) {
                if (entry.getKey() == offset) {
                    index = entry.getValue();
                    break;
                }
            }
        }
        return index;
    }

    /**
     * A positive result from the renderer becomes the page count, gets the paged-mode extra slots
     * and marks the tool bar as ready; zero or less resets the count to 0 and leaves the tool bar
     * flags as they were.
     */
    public void loadPages(int itemType, int index, float progress,
                          String fontFamily, boolean doublePage, int pages) {
        int total = pageRenderer.findPageIndex(itemType, index,
                progress, fontFamily, doublePage, pages);
        if (total > 0) {
            computedPageCount = total;
            incrementPageCount();
            toolBarShown = true;
            transitioning = false;
        } else {
            computedPageCount = 0;
        }
    }

    /**
     * Every navigation path ends here: it records the page mark (-2 whenever alt items exist),
     * moves the pager to the zero-based item and posts the target with the current page count for
     * the page fragments.
     */
    @Override
    public void goToPage(int turnType, PagePosition pageTarget, boolean animate) {
        int pageNo = pageTarget.getPageNo();
        int pageOffset = pageTarget.getStartPage();
        String anchor = pageTarget.getAnchor();
        lastTurnType = turnType;
        // In mode 1 the paging reset flag is raised so the next swipe handling knows an explicit
        // jump happened.
        if (pagingMode == 1) {
            resetPaging = true;
        }
        if (!epubState.altItems.isEmpty()) {
            updatePageMark(pageNo, -2);
        } else {
            updatePageMark(pageNo, pageOffset);
        }
        int index = pageNo - 1;
        mViewPager.setCurrentItem(index);
        EventBus.getDefault().post(new PageChangeEvent(pageNo,
                pageOffset, anchor, computedPageCount, turnType,
                true, animate));
    }

    /**
     * A later title for the same page replaces the earlier one.
     */
    public void setPageTitle(int pageNo, String title) {
        if (pageTitles == null) {
            pageTitles = new HashMap<>();
        }
        pageTitles.put(pageNo, title);
    }

    @Override
    public void searchText(int previousPage, String pattern,
                           boolean autoJump, boolean backward) {
        // The search runs on the io scheduler and its result is posted to the EventBus on the main
        // thread; errors are dropped, and the disposable is cleared in onDestroy.
        rxManager.add(Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            ArrayList<SearchResult> results = new ArrayList<>();
            int currentPage = previousPage;
            boolean rewind = backward;
            // A start page below 0 or above totalPages returns without emitting, so nothing is
            // posted; a start page of 0 means the current page.
            if (currentPage < 0) return;
            if (currentPage > totalPages) return;

            if (currentPage == 0) {
                currentPage = EPubX2Activity.this.currentPage;
            }
            if (!rewind) {
                // When the forward scan reaches the end with 20 or fewer results and autoJump is
                // set, the scan continues backward from the page before the start and the event is
                // marked as rewound.
                if (!searchForward(results, currentPage, pattern)) {
                    if (autoJump) {
                        searchBackward(results, currentPage - 1, pattern);
                        rewind = true;
                    }
                }
            } else {
                searchBackward(results, currentPage, pattern);
            }
            emitter.onNext(new SearchResultEvent(results, autoJump, rewind));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(event -> EventBus.getDefault().post(event),
                throwable -> { }));
    }

    @Override
    public void onSectionLoaded(Section section, Object data, int cateId, boolean success,
                             HashMap<Integer, Boolean> isContentPPT, HashMap<String, Question> contentQuestionCache) {
        hideLoadingDialog();
        // Null sections and unsupported category ids are ignored; otherwise the renderer is marked
        // not ready until setupViewPager runs again.
        if (section != null && ItemTypes.isSupportedType(cateId)) {
            ready = false;
            epubState.section = section;
            if (success) {
                // On success a non-null payload replaces the bookmark list.
                if (data != null) {
                    epubState.bookmarks = (ArrayList) data;
                }
                // Status 2 loads the book, status 3 restarts the reader unless the section is
                // hidden (hidden loads the book), and any other status stops here.
                if (epubState.section.status != 2) {
                    if (epubState.section.status != 3) {
                        return;
                    }
                    if (!epubState.section.hidden) {
                        refreshToolBar();
                        restartReader(epubState);
                        return;
                    }
                }
            } else if (section.type != epubState.itemType || !section.hidden) {
                return;
            }
            loadBook();
        }
    }

    @Override
    public void setEpubView(EpubContract.EpubView view) {
        pageRenderer = view;
    }

    /**
     * The first show adds the fragment with a back stack entry, which makes onBackPressed defer to
     * the default handling; later calls only show the existing fragment.
     */
    public void showAltFragment(AltContent altContent) {
        FragmentManager fm = getFragmentManager();
        Fragment fragAlt = fm.findFragmentByTag("FRAG_EPUBX_ALT");
        FragmentTransaction transaction = fm.beginTransaction();
        if (fragAlt == null) {
            fragAlt = ShowAltFragment.newInstance(altContent);
            transaction.add(R.id.container_alt, fragAlt, "FRAG_EPUBX_ALT");
            transaction.addToBackStack(null);
        } else {
            transaction.show(fragAlt);
        }
        transaction.commit();
    }

    /**
     * Re-lays out the book for a new font: the tool bar is put into its transitioning state, the
     * font is saved to prefs and passed to the renderer, pages are recomputed, the page maps are
     * rebuilt and the page fragments are told through a ViewerStyle of kind 5.
     */
    public void applyFontFamily(String fontFamily) {
        toolBarShown = false;
        transitioning = true;
        if (!isDestroyed()) {
            toolBar.resetPanels();
            toolBar.hidePanels();
        }
        pageRenderer.reset();
        epubState.fontFamily = fontFamily;
        EpubPrefs.setFontFamily(fontFamily);
        pageRenderer.jumpToAnchor(fontFamily);
        loadPages(epubState.itemType, epubState.chapterIndex, epubState.chapterProgress,
                epubState.fontFamily, epubState.doublePage, totalPages);
        // With no pages computed yet, the renderer's setNightMode(true) is called and the count is
        // expected later through onComputeEvent.
        if (computedPageCount > 0) {
            updateToolBarPage(computedPageCount);
        } else {
            pageRenderer.setNightMode(true);
        }
        clearPageData();
        refreshPageMarks(totalPages);
        // Makes the next toggleBookmark re-add the placeholder bookmark if the page was marked as
        // bookmarked before the layout change.
        altDirty = true;
        EventBus.getDefault().post(new ViewerStyle(currentPage, fontFamily, 5));
    }

    /**
     * Only acts in paged mode; hides the tool bar and the left bookmark icon, moves the pager and
     * posts a turn of type 2 without animation.
     */
    @Override
    public void openScrollPage(int pageNo) {
        if (epubState.paged) {
            hideToolBar();
            if (mLeftBookmark.getVisibility() == View.VISIBLE) {
                mLeftBookmark.setVisibility(View.INVISIBLE);
            }
            int index = pageNo - 1;
            mViewPager.setCurrentItem(index);
            if (pagingMode == 1) {
                resetPaging = true;
            }
            // The renderer's offset is used when non-zero, otherwise the chapter page count stored
            // by onPageEvent.
            int offset = pageRenderer.getPageOffset(index);
            if (offset == 0) {
                offset = getPageOffset(pageNo);
            }
            EventBus.getDefault().post(new PageChangeEvent(index, offset, "",
                    computedPageCount, 2, false, false));
        }
    }

    @Override
    protected void onBookChanged(int type, int flag) {
        // Because && binds tighter than ||, a reload happens when flag 1 matches the current
        // section type, or when flag 2 matches the linked section type and the app type is 4.
        if (flag == 1 && epubState.section != null && epubState.section.type == type || flag == 2 && epubState.linkedSection != null && epubState.linkedSection.type == type && VVPApplication.instance.appInfo.type == 4) {
            pageDataLoader = new PageDataLoader(this, epubState.itemType, epubState.section.columns, false);
            pageDataLoader.executeOnExecutor(VVPApplication.instance.executor);
            getTaskHolder().setPdfViewer(pageDataLoader);
        }
    }

    @Override
    public boolean isToolBarShown() {
        return toolBarShown;
    }

    @Override
    public void onMenuOpened() {
        // Opening the menu restarts the keep-screen-on window.
        toolBar.showToolBar();
        keepScreenOn();
    }

    @Override
    public EpubContract.EpubView getEpubView() {
        return pageRenderer;
    }

    @Override
    public void setPageBackground(int color) {
        rootGroup.setBackgroundColor(color);
    }

    public void setPageMark(int index, int offset) {
        if (pageMarks == null) {
            pageMarks = new HashMap<>();
        }
        pageMarks.put(index, offset);
    }

    /**
     * Ignores positions reported for any page but the current one; in both layouts progress is (5s
     * - 2) / (5n), e.g. page 1 of 4 gives 3/20 = 0.15, and a non-positive chapter page count is
     * ignored.
     */
    public void updateProgress(int groupStartPage, int groupPageCount, int currentPage) {
        if (this.currentPage != currentPage) return;

        if (epubState.doublePage) {
            if (groupPageCount <= 0) return;
            float pp = (float)(groupStartPage * 5 - 2) / (float)(groupPageCount * 5);
            epubState.pageProgress = pp > 0.0f ? pp : 0.0f;
        } else {
            if (groupPageCount <= 0) return;
            float pp = (float)(groupStartPage * 5 - 2) / (float)(groupPageCount * 5);
            epubState.pageProgress = pp > 0.0f ? pp : 0.0f;
        }
    }

    @Override
    public void onToolBarClosed() {
        if(toolBar != null){
            toolBar.hideMenu();
            closeToolBarPanels();
        }
    }

    @Override
    public BookmarkFragment.OnBookmarkClickListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Writes only when the new offset differs from getIndexOf, which returns 0 for a missing page,
     * so a 0 offset for a page without an entry is not stored.
     */
    public void updatePageMark(int index, int offset) {
        int id = getIndexOf(index);
        if (id != offset) {
            setPageMark(index, offset);
        }
    }

    /**
     * Forwards to the tool bar callback, which ignores pages other than the current one.
     */
    public void notifyPageChanged(int pageStartIndex, int computedPageCount, int currentPage) {
        toolBarCallback.refreshToolBarState(pageStartIndex,
                computedPageCount, currentPage);
    }

    @Override
    public void showMenu() {
        if (toolBar != null) {
            toolBar.showMenuOverlay();
        }
        keepScreenOn();
    }

    @Override
    public BookmarkMenuFragment.OnBookmarkClickListener getPageDataListener() {
        return pageDataListener;
    }

    public void setPageOffset(int index, int offset) {
        if (pageOffsets == null) {
            pageOffsets = new HashMap<>();
        }
        pageOffsets.put(index, offset);
    }

    /**
     * Returns an empty string when no title was recorded for the page, which toggleBookmarkAt
     * replaces with a path-and-time label.
     */
    public String getPageTitle(int offset) {
        String pt = "";
        if (pageTitles != null) {
            for (Map.Entry<Integer, String> entry : pageTitles.entrySet()) {
                if (entry.getKey() == offset) {
                    pt = entry.getValue();
                    break;
                }
            }
            return pt;
        }
        return pt;
    }

    /**
     * Rebuilds marks for pages 1 to pages; e.g. with 3 pages, pageNo 2, progress 0.4 and no alt
     * items the map becomes {1: 0, 2: -1, 3: 0}, and with alt items every page gets -2.
     */
    public void refreshPageMarks(int pages) {
        for (int i = 1; i <= pages; i++) {
            int offset;
            if (!epubState.altItems.isEmpty()) {
                offset = -2;
            } else if (i == epubState.pageNo && epubState.pageProgress != 0.0f) {
                offset = -1;
            } else {
                offset = 0;
            }
            setPageMark(i, offset);
        }
    }

    /**
     * Called through turningHelper when a bookmark toggle dispatches visibility under this
     * activity's key, showing or hiding the left bookmark icon.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        ImageView bookmarkImage = mLeftBookmark;
        if (visible) {
            bookmarkImage.setVisibility(View.VISIBLE);
        } else {
            bookmarkImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Linear scan returning the chapter page count stored for the page, or 0 when none was stored.
     */
    public int getPageOffset(int index) {
        int offset = 0;
        if (pageOffsets != null) {
            for (Map.Entry<Integer, Integer> entry : pageOffsets.entrySet()) {
                if (entry.getKey() == index) {
                    offset = entry.getValue();
                    break;
                }
            }
            return offset;
        }
        return offset;
    }

    protected void hideFloatingViews() {
        closeToolBarPanels();
    }

    /**
     * Back stack entries, such as the alt fragment, are popped by the default handling first; only
     * an empty stack reaches the reader's own back logic.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int entryCount = fm.getBackStackEntryCount();
        if (entryCount == 0) {
            handleBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The computed page count can arrive after loadPages returned 0; it ends the transitioning
     * state, adds the paged-mode extra slots, re-posts the count with the current page and updates
     * the seek bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onComputeEvent(IntValue msg) {
        toolBarShown = true;
        transitioning = false;
        computedPageCount = msg.getValue();
        incrementPageCount();
        EventBus.getDefault().post(new PageOffsetEvent(currentPage, computedPageCount));
        updateToolBarPage(computedPageCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound, the renderer is attached, state is read, the pager is
        // built with that state, the tool bar exists before its callback is registered, and
        // listeners are in place before the bus registration lets events arrive.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_x2);
        ButterKnife.bind(this);
        new EpubViewImpl(this);
        rxManager = new CompositeDisposable();
        readState(savedInstanceState);
        epubState.recordOpenClose(epubState.pageNo, true);
        setupViewPager();
        bindToolBar();
        registerToolBarCallback();
        onAltDismissed();
        initScrollListener();
        initPageDataListener();
        setupPageListener();
        EventBus.getDefault().register(this);
        // After a recreation the section is not requested again; the restored state is used as is.
        if (savedInstanceState == null) {
            loadSection(epubState.section, epubState.openType);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending keep-screen-on resets and running searches are cancelled before state is torn
        // down and the bus registration is removed.
        handler.removeCallbacksAndMessages(null);
        rxManager.clear();
        resetState();
        removeProgressDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideToolBarEvent(BooleanState msg) {
        if (msg.getValue()) {
            hideToolBar();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the page's title and its chapter page count, then updates position, bookmark and
     * progress only for the current page; every event also switches back to mode 2 and re-enables
     * swiping.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageEvent(PageEvent msg) {
        int index = msg.getPageNo();
        String title = msg.getTitle();
        if (title != null && !title.isEmpty()) {
            setPageTitle(index, title);
        }
        setPageOffset(index, msg.getGroupPageCount());
        if (computedPageCount > 0) {
            // When the current page is the extra page after the last chapter, an event for the
            // last chapter page pulls currentPage and pageNo back to it, and the bookmark refresh
            // is skipped for that update.
            if (currentPage == index || (currentPage > totalPages && index == totalPages)) {
                boolean refresh = true;
                if (currentPage > totalPages) {
                    currentPage = index;
                    epubState.pageNo = index;
                    refresh = false;
                }
                pageStartIndex = msg.getStartIndex();
                groupStartPage = msg.getGroupStartPage();
                groupPageCount = msg.getGroupPageCount();
                notifyPageChanged(pageStartIndex, computedPageCount, index);
                if (groupStartPage > 0) {
                    if (refresh) {
                        refreshBookmark(groupStartPage, groupPageCount, currentPage);
                    }
                    updateProgress(groupStartPage, groupPageCount, currentPage);
                }
            }
        } else if (currentPage == index) {
            groupStartPage = msg.getGroupStartPage();
            groupPageCount = msg.getGroupPageCount();
            if (groupStartPage > 0) {
                refreshBookmark(groupStartPage, groupPageCount, currentPage);
                updateProgress(groupStartPage, groupPageCount, currentPage);
            }
        }
        pagingMode = 2;
        mViewPager.setPagingEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paged or scrollable renderers are told about pausing with state 1, and onResume posts
        // state 2.
        if (pageRenderer.isPaged() || pageRenderer.isScrollable()) {
            EventBus.getDefault().post(new PagingStateEvent(1, currentPage));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageRenderer.isPaged() || pageRenderer.isScrollable()) {
            EventBus.getDefault().post(new PagingStateEvent(2, currentPage));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pageRenderer.reset();
        // Placeholder bookmarks for the current page are removed before serializing, iterating
        // backward so removals do not skip entries; readState then sets bookmarkDirty so the
        // placeholder is recreated.
        for (int i = epubState.bookmarks.size() - 1; i >= 0; i--) {
            EpubBookmark dataBmk = epubState.bookmarks.get(i);
            if (dataBmk.text.equals("epubx_book_mark")
                    && dataBmk.sectionNo == epubState.pageNo) {
                epubState.bookmarks.remove(dataBmk);
            }
        }
        outState.putSerializable("KEY_EPUBX_STATE", epubState);
        releaseLoadTask();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowAltDataEvent(ShowAltDataEvent msg) {
        // Builds the alt content from the event's bounds and scale with the current chapter index
        // and night mode, and shows it in the alt fragment.
        AltContent altContent = ShowAltFragment.buildAltContent(msg.getAltText(),
                msg.getLeft(), msg.getTop(), msg.getRight(), msg.getBottom(),
                epubState.chapterIndex, msg.getScale(),
                epubState.nightMode, false);
        showAltFragment(altContent);
        if (epubState.showMenuOnBack) {
            hideToolBar();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWebPageEvent(StringValue msg) {
        String url = msg.getValue();
        // Empty values are ignored.
        if (!url.isEmpty()) {
            openWebPage(url);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pager is shown on start and hidden on stop; the close position is recorded only when
        // the activity is finishing.
        mViewPager.setVisibility(View.VISIBLE);
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        if (isFinishing()) epubState.recordOpenClose(currentPage, false);
        mViewPager.setVisibility(View.INVISIBLE);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchFontEvent(NumberedText msg) {
        applyFontFamily(msg.getText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchProgressDialogEvent(PageFlag msg) {
        // Only events for the current page show or remove the progress overlay.
        if (msg.getPage() == epubState.pageNo) {
            if (msg.isEnabled()) {
                showProgressDialog();
            } else {
                removeProgressDialog();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnChapterEvent(TurnChapterEvent msg) {
        int index = msg.getPageNo();
        int type = msg.getDirection();
        // Trigger 1 blocks swiping without changing pagingMode.
        if (msg.getTrigger() == 1) {
            mViewPager.setPagingEnabled(false);
        }

        int next;
        PagePosition pageTarget;
        // Direction 1 moves to the next page; past the last chapter it opens the extra page in
        // paged mode and does nothing otherwise.
        if (type == 1) {
            next = index + 1;
            if (epubState.paged) {
                if (next > totalPages) {
                    openScrollPage(next);
                    return;
                }
                pageTarget = new PagePosition(next, 0);
            } else {
                if (next > totalPages) {
                    return;
                }
                pageTarget = new PagePosition(next, 0);
            }
            goToPage(type, pageTarget, false);
        } else if (type == 2) {
            next = index - 1;
            if (next > 0) {
                int offset = getPageOffset(next);
                pageTarget = new PagePosition(next, offset);
                goToPage(type, pageTarget, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnSearchPage(LabelledIndex msg) {
        int pageNo = msg.getIndex();
        String pattern = msg.getLabel();
        epubState.searchIndex = pageNo;
        epubState.searchQuery = pattern;
        goToPage(5, new PagePosition(pageNo, pattern), true);
        toolBar.expandMenu();
    }

    @Override
    public void closeToolBarPanels() {
        if (toolBar != null) {
            toolBar.closeAll();
        }
    }

    @Override
    public int[] getToolBarLocation() {
        return toolBar != null ? toolBar.getLocation() : null;
    }

    /**
     * Same load as onBookChanged, but with the last constructor argument set to true.
     */
    @Override
    protected void reloadPageData() {
        pageDataLoader = new PageDataLoader(this, epubState.itemType, epubState.section.columns, true);
        pageDataLoader.executeOnExecutor(VVPApplication.instance.executor);
        getTaskHolder().setPdfViewer(pageDataLoader);
    }

    /**
     * Paged books take the total from the saved page total, other books from the renderer; both
     * also update epubState.pageCount.
     */
    public void computeTotalPages() {
        if (epubState.paged) {
            epubState.pageCount = totalPages = epubState.pageTotal;
        } else {
            epubState.pageCount = totalPages = pageRenderer.getCurrentPage();
        }
    }

    /**
     * Empties the maps but keeps them allocated, unlike resetState, which also drops them.
     */
    public void clearPageData() {
        if (pageTitles != null && !pageTitles.isEmpty()) {
            pageTitles.clear();
        }
        if (pageMarks != null && !pageMarks.isEmpty()) {
            pageMarks.clear();
        }
        if (pageOffsets != null && !pageOffsets.isEmpty()) {
            pageOffsets.clear();
        }
    }

    /**
     * Mode 1 lasts until the next PageEvent; progress is zeroed so refreshPageMarks no longer
     * marks the current page with -1.
     */
    public void disablePaging() {
        pagingMode = 1;
        mViewPager.setPagingEnabled(false);
        epubState.pageProgress = 0.0f;
    }

    /**
     * Receives tool bar actions and shares the activity's fields directly; registered in onCreate
     * through registerToolBarCallback.
     */
    public class ToolBarCallback implements ToolBarFragment.Listener {

        /**
         * Uses the same position windows as toggleBookmark; the loop stops at an exact real
         * bookmark, while an exact placeholder is removed and the scan continues for a real
         * bookmark within one page before or after it.
         */
        private void toggleBookmarkAt(int groupStartPage, int groupPageCount, int currentPage) {
            int position = (int)((groupStartPage * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
            int nextPagePosition = (int)(((groupStartPage + 1) * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
            int prevPagePosition = (int)(((groupStartPage - 1) * 5 - 2) / ((float) (groupPageCount * 5)) * 100000f);
            int bookPosition = 0;
            boolean deleted = false;
            boolean overlapped = false;
            EpubBookmark bookmark;
            for (int i = epubState.bookmarks.size() - 1; i >= 0; i--) {
                bookmark = epubState.bookmarks.get(i);
                if (bookmark.sectionNo == currentPage && bookmark.position == position) {
                    if (bookmark.text.equals("epubx_book_mark")) {
                        epubState.bookmarks.remove(bookmark);
                        overlapped = true;
                    } else {
                        epubState.bookmarks.remove(bookmark);
                        deleted = true;
                        break;
                    }
                } else if (overlapped) {
                    if (bookmark.sectionNo == currentPage && bookmark.position >= position
                            && bookmark.position < nextPagePosition
                            || bookmark.sectionNo == currentPage && bookmark.position >= prevPagePosition
                            && bookmark.position < position) {
                        bookPosition = bookmark.position;
                        epubState.bookmarks.remove(bookmark);
                        deleted = true;
                        break;
                    }
                }
            }
            // When a real bookmark was removed, the delete request carries that bookmark's
            // position, or 0 when the exact match was the one removed; if only a placeholder
            // matched, a new real bookmark is added instead.
            if (deleted) {
                epubState.bookmarkOnPage = false;
                setBookmarkVisible(false);
                toolBar.setBookmarkChecked(false);
                EpubPageData pageState = new EpubPageData();
                pageState.setPositionWithOffset(currentPage, groupStartPage, groupPageCount,
                        bookPosition);
                BookLauncher.getInstance().deleteEpubBookmark(pageState, epubState.itemType, epubState.userId);
            } else {
                epubState.bookmarkOnPage = true;
                setBookmarkVisible(true);
                toolBar.setBookmarkChecked(true);
                int isPdf = epubState.doublePage ? 1 : 0;
                // New bookmarks carry the current time in whole seconds and, as the fourth
                // argument, 1 in double-page mode.
                bookmark = new EpubBookmark(currentPage, position, "", isPdf,
                        (int) (System.currentTimeMillis() / 1000L));
                epubState.bookmarks.add(bookmark);
                String bookName = getPageTitle(currentPage);
                // Without a recorded title, the label is the page path, two tabs and the current
                // time text; the list is then saved with the index of the new last entry.
                if (bookName.isEmpty()) {
                    String chapterTitle = pageRenderer.getPagePath(EPubX2Activity.this.currentPage);
                    String timestamp = PageBuilder.getTimeText();
                    bookName = chapterTitle + "\t\t" + timestamp;
                }
                BookLauncher.getInstance().updateEpubText(epubState.bookmarks,
                        epubState.bookmarks.size() - 1, bookName,
                        epubState.itemType, epubState.userId);
            }
        }

        /**
         * Dispatches under turnCount, the key advanceTurn keeps registered, which reaches
         * onVisibilityChanged.
         */
        private void setBookmarkVisible(boolean visible) {
            turningHelper.dispatchVisibility(turnCount, visible);
        }

        /**
         * Ignores updates for pages other than the current one; the start index is raised to 1
         * when below 1, or below 2 in double-page mode, and the seek position is the start minus
         * 1, or minus 2 in double-page mode, e.g. 8 gives 6.
         */
        private void refreshToolBarState(int pageStartIndex, int computedPageCount, int currentPage) {
            if (EPubX2Activity.this.currentPage == currentPage) {
                if (toolBarShown && !transitioning) {
                    if (epubState.doublePage ? pageStartIndex < 2 : pageStartIndex < 1) {
                        pageStartIndex = 1;
                    }
                    toolBar.setPageInfo(pageStartIndex, computedPageCount);
                    if (epubState.doublePage) {
                        toolBar.setPage(pageStartIndex - 2);
                    } else {
                        toolBar.setPage(pageStartIndex - 1);
                    }
                } else {
                    toolBar.hidePanels();
                }
            }
        }

        @Override
        public void onExit() {
            exitReader();
        }

        /**
         * Returns at once when the renderer reports it is loaded; otherwise re-lays out like
         * applyFontFamily, storing the value in chapterProgress and posting a ViewerStyle of kind
         * 4.
         */
        @Override
        public void onLineSpacingSelected(float lineSpacing) {
            if (pageRenderer.isLoaded()) return;
            toolBarShown = false;
            transitioning = true;
            if (!EPubX2Activity.this.isDestroyed()) {
                toolBar.resetPanels();
                toolBar.hidePanels();
            }
            pageRenderer.reset();
            pageRenderer.scrollTo(epubState.chapterIndex, lineSpacing);
            epubState.chapterProgress = lineSpacing;
            loadPages(epubState.itemType, epubState.chapterIndex, epubState.chapterProgress,
                    epubState.fontFamily, epubState.doublePage, totalPages);
            if (computedPageCount > 0) {
                updateToolBarPage(computedPageCount);
            } else {
                pageRenderer.setNightMode(true);
            }
            clearPageData();
            refreshPageMarks(totalPages);
            EventBus.getDefault().post(
                    new ViewerStyle(currentPage, lineSpacing, 4));
        }

        /**
         * The dp size is converted to pixels and stored in chapterIndex before pages are
         * recomputed; the ViewerStyle of kind 3 carries the pixel value.
         */
        @Override
        public void onFontSizeSelected(int fontSizeDp) {
            if (pageRenderer.isLoaded()) return;
            toolBarShown = false;
            transitioning = true;
            if (!EPubX2Activity.this.isDestroyed()) {
                toolBar.resetPanels();
                toolBar.hidePanels();
            }
            pageRenderer.reset();
            int fontSizePx = EpubMetrics.toPx(EPubX2Activity.this, fontSizeDp);
            pageRenderer.scrollToProgress(fontSizePx, epubState.chapterProgress);
            epubState.chapterIndex = fontSizePx;
            loadPages(epubState.itemType, epubState.chapterIndex, epubState.chapterProgress,
                    epubState.fontFamily, epubState.doublePage, totalPages);
            if (computedPageCount > 0) {
                updateToolBarPage(computedPageCount);
            } else {
                pageRenderer.setNightMode(true);
            }
            clearPageData();
            refreshPageMarks(totalPages);
            EventBus.getDefault().post(
                    new ViewerStyle(currentPage, fontSizePx, 3));
        }

        @Override
        public void onThemeSelected(String color, int styleChange) {
            // Kind 1 toggles night mode and forwards the chosen color; any other kind stores the
            // theme color, forces day mode and posts black text with kind 2.
            if (styleChange == 1) {
                epubState.nightMode = !epubState.nightMode;
                setPageBackground(Color.parseColor(color));
                EventBus.getDefault().post(new ViewerStyle(
                        color, epubState.nightMode, styleChange));
            } else {
                themeColor = color;
                epubState.nightMode = false;
                setPageBackground(Color.parseColor(color));
                EventBus.getDefault().post(new ViewerStyle(
                        "#000000", epubState.nightMode, 2));
            }
        }

        @Override
        public void onBookmarkClicked() {
            toggleBookmarkAt(groupStartPage, groupPageCount, currentPage);
        }

        /**
         * Converts a seek bar index to a page, adding 2 in double-page mode or 1 otherwise, and
         * ignores seeks while the tool bar is hidden or transitioning.
         */
        @Override
        public void onPageSelected(int index) {
            if (!toolBarShown || transitioning) return;
            int dst = epubState.doublePage ? index + 2 : index + 1;
            PagePosition pageTarget;
            if (epubState.paged) {
                // In paged double-page mode an odd page is rounded up, e.g. index 5 gives 7, then
                // 8; reaching computedPageCount opens the extra page after the last chapter.
                if (epubState.doublePage && dst % 2 == 1) {
                    dst++;
                }
                if (dst == computedPageCount) {
                    openScrollPage(totalPages + 1);
                    return;
                }
                // The renderer maps the page to its chapter position, and in double-page mode an
                // odd start page is moved right before the turn of type 4.
                pageTarget = pageRenderer.getChapterForPage(dst);
                if (epubState.doublePage) {
                    if (pageTarget.getStartPage() % 2 == 1) {
                        pageTarget.shiftToRight();
                    }
                }
            } else {
                pageTarget = pageRenderer.getChapterForPage(dst);
                if (epubState.doublePage) {
                    if (pageTarget.getStartPage() % 2 == 1) {
                        pageTarget.shiftToRight();
                    }
                }
            }
            goToPage(4, pageTarget, false);
        }

        /**
         * At page 1 the counter is held at 1 and no turn happens; otherwise swiping is blocked and
         * the previous page opens at offset 0.
         */
        @Override
        public void onPrevPage() {
            currentPage--;
            if (currentPage < 1) {
                currentPage = 1;
            } else {
                disablePaging();
                PagePosition pt = new PagePosition(currentPage, 0);
                goToPage(3, pt, false);
            }
        }

        /**
         * Past the last chapter, paged books open the extra page and the counter is pulled back to
         * totalPages; other books undo the increment.
         */
        @Override
        public void onNextPage() {
            currentPage++;
            if (currentPage <= totalPages) {
                disablePaging();
                PagePosition pt = new PagePosition(currentPage, 0);
                goToPage(3, pt, false);
            } else {
                if (epubState.paged) {
                    openScrollPage(currentPage);
                    currentPage = totalPages;
                } else {
                    currentPage--;
                }
            }
        }

        @Override
        public void onMediaControlButtonClicked(View view) {
        }
    }
}
