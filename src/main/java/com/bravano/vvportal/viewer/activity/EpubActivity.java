/*
 * Runs an EPUB reader screen. Reading state comes from the saved bundle or the launching intent,
 * and chapterIndex/chapterRatio in epubState is the single record of the reading position. Once
 * setViewerActive(true) is called, it paginates around that position, adds the footer toolbar and
 * builds a ViewPager of physical pages, where one physical page can hold two virtual pages in
 * landscape. Every page turn passes through handlePageSelected, which converts the physical index
 * to a virtual page, updates the position and footer, re-paginates in the background and schedules
 * a debounced save. A background precache loads every chapter's page count; until it finishes, the
 * pageDataReady and precacheAborted flags keep absolute page numbers and the progress bar
 * disabled. Long-running tasks are detached in onSaveInstanceState and re-attached through the
 * task holder in onCreate and onStart.
 */
package com.bravano.vvportal.viewer.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.database3.DatabaseTasks;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.preference.EpubPrefs;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.epub.EpubOpenTask;
import com.bravano.vvportal.viewer.epub.EpubPageSaveTask;
import com.bravano.vvportal.viewer.epub.model.EpubBookmark;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.menu.EpubBookmarkFragment;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuDialog;
import com.bravano.vvportal.viewer.epub.menu.EpubMenuListFragment;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.epub.toolbar.EpubFooterFragment;
import com.bravano.vvportal.viewer.epub.turning.PageAdapter;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubGestureDetectorView;
import com.bravano.vvportal.viewer.epub.turning.ViewerEpubPager;
import com.bravano.vvportal.viewer.epub.util.BrightnessHelper;
import com.bravano.vvportal.viewer.epub.util.EpubPageMath;
import com.bravano.vvportal.viewer.fragment.ImageLinkFragment;
import com.bravano.vvportal.viewer.pdf.PageDataLoader;
import com.bravano.vvportal.viewer.pdf.turning.FlipPageTransformer;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Epub 阅读器 Activity.
 */
public class EpubActivity extends BaseActivity2
        implements EpubPageSaveTask.Listener, EpubBookmarkFragment.BookmarkClickListener,
        EpubMenuListFragment.MenuItemClickListener {

    // ==================== 常量 ====================

    private static final String KEY_EPUB_STATE = "KEY_EPUB_STATE";

    // ==================== Handler ====================

    private Handler handler;

    // ==================== View ====================

    private ViewerEpubPager viewPager;
    /**
     * Flip shadow that sits at alpha 0 at rest; FlipHandler makes it visible and moves it with the
     * drag offset while a page turns.
     */
    private View pageShadow;
    private ViewerEpubGestureDetectorView gestureView;

    // ==================== Fragment 引用 ====================

    private EpubFooterFragment footerFragment;

    // ==================== 状态 ====================

    /** 阅读状态 */
    public EpubState epubState;

    /**
     * Shared pagination singleton from EpubPagerHolder.getInstance. It converts between
     * chapter/ratio positions, virtual page indices and absolute page numbers, and is released in
     * releaseResources.
     */
    private EpubPagerHolder pagerHolder;

    /**
     * True when state came from the intent rather than a saved bundle; with skipPageChange it
     * decides whether the first handlePageSelected call is ignored.
     */
    private boolean fromIntent;
    private boolean skipPageChange;

    /**
     * Extra horizontal offset added to the drag offset when positioning the shadow.
     */
    private float shadowWidth;

    // ==================== 书轨状态 ====================
    private boolean pageDataReady;
    /**
     * Together with pageDataReady, this gates every use of absolute page numbers. startPrecache
     * resets both flags, and pageDataReady becomes true only after PrecacheTask has walked every
     * chapter.
     */
    private boolean precacheAborted;
    /**
     * Physical ViewPager index of the last page handled; it is the key for listenerRegistry
     * dispatches and is converted to virtual pages through EpubPageMath.getVirtualPages.
     */
    private int currentPage;
    /**
     * Number of physical pages in the current adapter; GestureListener uses pageCount - 1 as the
     * last page it can turn to.
     */
    private int pageCount;

    // ==================== 线程池 ====================

    private ExecutorService executor;

    // ==================== AsyncTask ====================

    private EpubOpenTask openTask;
    /**
     * Each task field is cancelled and replaced before a new task of the same kind starts, so at
     * most one of each kind is tracked at a time.
     */
    private PrecacheTask precacheTask;
    private ApplyPositionTask applyPositionTask;
    private EpubPageSaveTask pageSaveTask;
    private RefreshPagesTask refreshPagesTask;
    private SaveReadingStateTask saveStateTask;

    // ==================== Listeners ====================

    private ToolBarListener toolBarListener;
    private GestureListener gestureListener;
    private FlipHandler flipHandler;
    private PageChangeListener pageChangeListener;

    /**
     * 按物理页登记的页面监听器 (key = pageId, value = 对应的 listener)
     */
    public PageListenerRegistry listenerRegistry;
    /**
     * Set by setViewerActive: true once the pager and footer have been built, false after
     * closeViewer has run.
     */
    public boolean viewerActive;
    /**
     * Pending debounced save; kept so that the next page change can remove it before it fires.
     */
    private Runnable saveRunnable;
    /**
     * Pending delayed removal of the keep-screen-on flag, kept so that keepScreenOn can re-arm the
     * timer.
     */
    private Runnable clearFlagRunnable;

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewer_activity_epub_base);

        // Must run first because it creates the handler, the listener registry, the executor and
        // epubState, which every step below uses.
        readIntentState(savedInstanceState);
        // Records the open for the current chapter; the matching close is recorded in onStop, and
        // only when the activity is finishing.
        epubState.recordOpenClose(epubState.chapterIndex, true);

        // 应用亮度
        if (BrightnessHelper.getBrightness(this) != epubState.brightness) {
            BrightnessHelper.setBrightness(this, epubState.brightness);
        }

        findViews();
        // Runs before startOpenTask because setReaderSettings passes epubState, with its page size
        // and borders, to the pager holder.
        initPageState();

        startOpenTask();
        // Reads the open task back from the task holder and gives it this activity as its callback
        // target.
        attachOpenTask();
        attachPageSaveTask();

        // The section is loaded only on a fresh launch; after recreation the bundle already holds
        // the state.
        if (savedInstanceState == null) {
            loadSection(epubState.section, epubState.openType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop hides the pager, so it is shown again here.
        viewPager.setVisibility(View.VISIBLE);
        // Re-attaches tasks because detachTasks in onSaveInstanceState cleared their activity and
        // listener references.
        attachOpenTask();
        attachPageSaveTask();
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        // The close is recorded only when the activity is really finishing, not when it simply
        // goes to the background.
        if (isFinishing()) epubState.recordOpenClose(epubState.chapterIndex, false);
        viewPager.setVisibility(View.INVISIBLE);
        // Cancels the pending re-pagination so that its onPostExecute does not rebuild the adapter
        // while the screen is stopped.
        if (applyPositionTask != null) {
            applyPositionTask.cancel(true);
            applyPositionTask = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops every page listener and removes all pending handler callbacks, including the
        // debounced save and the screen-flag timer, so none of them run after destruction.
        listenerRegistry.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that readIntentState reads on recreation.
        outState.putSerializable(KEY_EPUB_STATE, epubState);
        // Detaching after saving keeps running tasks from calling back into this instance while it
        // is being torn down.
        detachTasks();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the bars and is always consumed, even when the footer does not
        // exist yet.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (footerFragment != null) {
                footerFragment.toggleBars();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // 没有 Fragment 返回栈时由阅读器处理返回
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            onBackPressedInViewer();
            return;
        }
        // With entries on the back stack, back pops overlays such as the image-link fragment added
        // in showImageLink.
        super.onBackPressed();
    }

    // ==================== 初始化方法 ====================

    private void readIntentState(Bundle savedInstanceState) {
        // Starts true so that the first page selection after a bundle restore can be skipped in
        // handlePageSelected.
        skipPageChange = true;
        listenerRegistry = new PageListenerRegistry();
        // This pool is used only by PrecacheTask and is shut down in releaseResources; the other
        // tasks run on the application executor.
        executor = Executors.newCachedThreadPool();
        handler = new Handler();

        // A saved bundle takes precedence over the intent extra.
        if (savedInstanceState != null) {
            fromIntent = false;
            epubState = (EpubState) savedInstanceState.getSerializable(KEY_EPUB_STATE);
        } else {
            fromIntent = true;
            epubState = (EpubState) getIntent().getSerializableExtra("KEY_EPUB_STATE_DATA");
        }

        if (epubState != null) {
            // Copies the section's type and columns into the inherited current book and item-type
            // fields.
            currentBookId = epubState.section.type;
            currentItemType = epubState.section.columns;
        }
    }

    private void findViews() {
        viewPager = (ViewerEpubPager) findViewById(R.id.vp_viewer_epub);
        pageShadow = findViewById(R.id.iv_page_shadow);
        gestureView = (ViewerEpubGestureDetectorView) findViewById(R.id.rl_viewer_gesture_view);
    }

    private void initPageState() {
        // Landscape turns on double-page mode, which shows two virtual pages per physical page.
        epubState.doublePage = DisplayUtils.isLandscape();

        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics2();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        boolean isLandscape = epubState.doublePage;

        // The page size is taken from the full display metrics; the borders are dimension
        // resources truncated to int.
        epubState.pageWidth = width;
        epubState.pageHeight = height;
        epubState.borderTopBottom = (int) getResources().getDimension(R.dimen.epub_page_border_top_bottom);
        epubState.borderLeftRight = (int) getResources().getDimension(R.dimen.epub_page_border_left_right);
    }

    private void startOpenTask() {
        // The holder is a singleton, so the reader settings are applied to the shared instance
        // before the open task uses it.
        pagerHolder = EpubPagerHolder.getInstance();
        pagerHolder.setReaderSettings(epubState);

        openTask = new EpubOpenTask(this);
        // Runs on the application-wide executor and is stored in the task holder so that a
        // recreated activity can re-attach to it.
        openTask.executeOnExecutor(VVPApplication.instance.executor);
        getTaskHolder().setEpubRenderer(openTask);
    }

    public void setViewerActive(boolean isActive) {
        // The order matters. restorePosition paginates around the saved position and starts the
        // precache. setupFooter must come before setupViewPager, which installs the footer
        // listener. refreshAdapter then rebuilds the pager at the stored position.
        if (isActive) {
            viewerActive = true;
            restorePosition();
            setupFooter();
            setupViewPager();
            refreshAdapter();
        } else {
            viewerActive = false;
            closeViewer();
        }
        // Both branches drop the open task reference and clear the task holder slot.
        clearOpenTask();
    }

    // ==================== Footer Fragment ====================

    private void setupFooter() {
        FragmentManager fm = getFragmentManager();
        // Looks the fragment up by tag first, so a footer already restored by the FragmentManager
        // is reused rather than added a second time.
        footerFragment = (EpubFooterFragment) fm.findFragmentByTag("tag_frag_epub_tool_bar");

        if (footerFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            footerFragment = EpubFooterFragment.newInstance();
            ft.add(R.id.rl_epub_tool_bar_container, footerFragment, "tag_frag_epub_tool_bar");
            ft.show(footerFragment).commit();
            // Executes the add immediately, so the footer is attached before setupViewPager calls
            // setListener on it.
            fm.executePendingTransactions();
        }
    }

    private void refreshFooter() {
        footerFragment.refresh();
    }

    // ==================== ViewPager ====================

    private void setupViewPager() {
        // The physical count is the physical index of the last virtual page plus one; for example,
        // if the last virtual page maps to physical index 5, the adapter holds 6 pages.
        pageCount = EpubPageMath.getPhysicalPage(epubState.doublePage, epubState.pagingMode,
                pagerHolder.getTotalPages(), pagerHolder.getTotalPages()) + 1;

        PageAdapter adapter = new PageAdapter(getFragmentManager());
        adapter.setPageCount(pageCount);
        viewPager.setAdapter(adapter);
        viewPager.setBookState(epubState);

        FlipPageTransformer flipController = new FlipPageTransformer();
        flipHandler = new FlipHandler();
        flipController.setFlipListener(flipHandler);
        viewPager.setPageTransformer(true, flipController);
        // Keeps only the neighbouring pages on each side alive.
        viewPager.setOffscreenPageLimit(1);

        pageChangeListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageChangeListener);

        toolBarListener = new ToolBarListener();
        footerFragment.setListener(toolBarListener);

        setupShadow();

        gestureListener = new GestureListener();
        gestureView.setViewerEpubGestureListener(gestureListener);

        // Posted to the handler so the initial jump runs after this method returns and the
        // adapter, transformer and listeners are all in place.
        handler.post(new Runnable() {
            @Override
            public void run() {
                EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
                goToPage(pageData);
            }
        });
    }

    // ==================== Shadow ====================

    private void setupShadow() {
        // The shadow stays invisible until FlipHandler reports a drag. Its height follows the page
        // height, and its top and bottom margins come from shadowMargin.
        pageShadow.setAlpha(0F);
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageShadow.getLayoutParams();
        params.height = epubState.pageHeight;
        params.topMargin = epubState.shadowMargin;
        params.bottomMargin = epubState.shadowMargin;
    }

    // ==================== Precache ====================

    /**
     * 在后台线程中逐章预加载，完成后刷新进度条。
     */
    private void startPrecache() {
        // Clears both flags so that progress-dependent UI stays off until this run finishes, and
        // cancels any earlier run so only one precache is active.
        pageDataReady = false;
        precacheAborted = false;
        if (precacheTask != null) {
            precacheTask.cancel(true);
            precacheTask = null;
        }
        precacheTask = new PrecacheTask();
        precacheTask.executeOnExecutor(executor);
    }

    // ==================== 页码更新 ====================

    /**
     * 更新 footer 进度条的上限和位置，仅在预加载完成后生效。
     */
    private void updateFooterProgress() {
        // Does nothing until a precache run has completed.
        if (!pageDataReady || precacheAborted) return;

        int totalPages = pagerHolder.computeCachedPageTotal();
        EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
        // Absolute page numbers are 1-based and the slider is 0-based; for example, absolute page
        // 12 becomes progress 11.
        int progress = pagerHolder.getAbsolutePageNumber(pageData) - 1;

        // In double-page mode, if the right-hand virtual page is loaded and differs from the left
        // one in section or page, progress moves forward by one so the slider reflects the
        // right-hand page; a left page at progress 11 then gives 12.
        if (epubState.doublePage) {
            int[] pair = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage);
            EpubPageData nextPageData = pagerHolder.positionAtPageIndex(pair[1]);
            if (pagerHolder.isLoaded(nextPageData)) {
                if (pageData.section != nextPageData.section || pageData.page != nextPageData.page) {
                    progress++;
                }
            }
        }

        // The maximum is totalPages - 1 because the slider is 0-based; 300 cached pages give a
        // range of 0 to 299.
        footerFragment.setProgressRange(totalPages - 1, progress);
    }

    /**
     * 仅更新进度，不重置滑块上限。
     */
    private void updateFooterProgressAfter() {
        // Same calculation as updateFooterProgress, but it leaves the slider maximum unchanged; it
        // is called after each page change.
        if (!pageDataReady || precacheAborted) return;

        EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
        int progressValue = pagerHolder.getAbsolutePageNumber(pageData) - 1;

        if (epubState.doublePage) {
            int[] pair = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage);
            EpubPageData nextPageData = pagerHolder.positionAtPageIndex(pair[1]);
            if (pagerHolder.isLoaded(nextPageData)) {
                if (pageData.section != nextPageData.section || pageData.page != nextPageData.page) {
                    progressValue++;
                }
            }
        }

        footerFragment.setProgress(progressValue);
    }

    /**
     * 按最新页数重建 adapter，并跳回当前阅读位置。
     */
    public void refreshAdapter() {
        // Guards against calls made before viewPager has been assigned.
        if (viewPager == null) {
            return;
        }

        // A fresh adapter is built from the current total rather than resizing the old one, so
        // page fragments are recreated with the new pagination.
        pageCount = EpubPageMath.getPhysicalPage(epubState.doublePage, epubState.pagingMode,
                pagerHolder.getTotalPages(), pagerHolder.getTotalPages()) + 1;

        PageAdapter adapter = new PageAdapter(getFragmentManager());
        adapter.setPageCount(pageCount);
        viewPager.setAdapter(adapter);

        updateFooterProgress();

        // The target is recomputed from chapterIndex/chapterRatio rather than from the old
        // physical index, because page counts may have changed.
        EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
        goToPage(pageData);

    }

    // ==================== 书签 ====================

    /**
     * 将 ViewPager 跳转到指定物理页。
     *
     * <p>切页前设置 pageJumping = true；已在该页时直接重新处理页面选中。</p>
     *
     * @param pageIndex 目标页在 ViewPager 中的物理页索引（0-based）
     */
    private void setPage(int pageIndex) {
        // A different target sets pageJumping to mark a programmatic jump, which
        // FlipHandler.onTurnReset clears. If the target is already the current item,
        // setCurrentItem would not report a selection, so the selection is handled directly.
        if (viewPager.getCurrentItem() != pageIndex) {
            epubState.pageJumping = true;
        } else {
            // 同一页时强制触发 onPageSelected
            pageChangeListener.handlePageSelected(pageIndex);
            return;
        }
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * 刷新底部工具栏。
     */
    public void refreshToolBar() {
        footerFragment.resetViews();
        updateToolBar();
    }

    /**
     * Returns true only when the virtual page is a valid target, has page data and contains a
     * bookmark. For any valid, non-empty page it also pushes the on/off state to the current
     * page's listener.
     */
    private boolean updateBookmarkAt(int virtualPage, int effectiveTotalPages) {
        boolean result = false;
        if (PageLayout.isValidPageTarget(effectiveTotalPages, virtualPage, epubState.trialMode)) {
            EpubPageData pageData = pagerHolder.positionAtPageIndex(virtualPage);
            if (!pageData.isEmpty()) {
                int resolvedPosition = 0;
                float ratioStart = 0;
                float ratioEnd = 0;
                if (pageData != null) {
                    resolvedPosition = pageData.section;
                    // A page covers [(page-1)/pageCount, page/pageCount) of its chapter, scaled by
                    // 100000 to match bookmark positions. For example, page 3 of 10 spans 20000 to
                    // 30000, and a bookmark at 25000 in that section matches.
                    ratioStart = (pageData.page - 1) / (float) pageData.pageCount;
                    ratioEnd = (float) pageData.page / (float) pageData.pageCount;
                }

                int rangeIndexStart = (int) (ratioStart * 100000);
                int rangeIndexEnd = (int) (ratioEnd * 100000);
                boolean foundBookmark = false;
                // Every bookmark is scanned, and any single match lights the page.
                for (int i = epubState.bookmarks.size() - 1; i >= 0; i--) {
                    EpubBookmark bookmark = epubState.bookmarks.get(i);
                    if (bookmark.sectionNo == resolvedPosition &&
                            bookmark.position >= rangeIndexStart && bookmark.position < rangeIndexEnd) {
                        foundBookmark = true;
                    }
                }
                if (foundBookmark) {
                    setPageBookmark(virtualPage, true);
                    result = true;
                } else {
                    setPageBookmark(virtualPage, false);
                }
            }
        }
        return result;
    }

    /**
     * 通知当前页的监听器更新指定虚拟页的书签状态（亮/灭）。
     */
    private void setPageBookmark(int virtualPage, boolean isBookmarked) {
        // The state is sent to the listener registered for the current physical page; the virtual
        // page tells it which half is meant in double-page mode.
        listenerRegistry.dispatchSelect(currentPage, virtualPage, isBookmarked);
    }

    /**
     * 更新工具栏书签按钮的亮/灭状态（根据当前页书签状态）。
     */
    private void updateToolBarBookmark() {
        // virtu is the left (or only) virtual page of currentPage. In double-page mode both halves
        // are updated, but the toolbar button reflects only the left one.
        int virtu = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage)[0];
        int virtu2 = virtu + 1;
        int totalPages = pagerHolder.getTotalPages();

        boolean onePageBookmark = false;
        if (epubState.doublePage) {
            onePageBookmark = updateBookmarkAt(virtu, totalPages);
            updateBookmarkAt(virtu2, totalPages);
        } else {
            onePageBookmark = updateBookmarkAt(virtu, totalPages);
        }

        footerFragment.setBookmarked(onePageBookmark);
    }

    // ==================== 防锁屏 ====================

    private void keepScreenOn() {
        // Each call removes the pending clear and re-arms the timer, so the screen stays on for
        // 240000 ms (four minutes) after the last call. Callers are onStart, a center tap and the
        // end of a drag.
        if (clearFlagRunnable != null) {
            handler.removeCallbacks(clearFlagRunnable);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clearFlagRunnable = new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        };
        handler.postDelayed(clearFlagRunnable, 240000L);
    }

    // ==================== Back key ====================

    private void onBackPressedInViewer() {
        // A first back press hides visible bars; only a press with the bars hidden closes the
        // viewer.
        if (epubState.barsVisible && footerFragment != null) {
            footerFragment.toggleBars();
        } else {
            closeViewer();
        }
    }

    private void closeViewer() {
        // Order: cancel the tasks and release the pager, detach task callbacks and holder
        // references, run the inherited exit steps, and finally run the default back handling.
        releaseResources();
        detachTasks();
        detachListeners();
        prepareExit();
        finishExit();

        super.onBackPressed();
    }

    /**
     * 退出前取消后台任务、关闭线程池并释放分页资源。
     */
    private void releaseResources() {
        BookLauncher.getInstance().deleteFileAsync(getCacheDir().getAbsolutePath());

        if (precacheTask != null) {
            precacheTask.cancel(true);
            precacheTask = null;
        }
        if (refreshPagesTask != null) {
            refreshPagesTask.cancel(true);
            refreshPagesTask = null;
        }
        if (saveStateTask != null) {
            saveStateTask.cancel(true);
            saveStateTask = null;
        }

        // shutdown stops new submissions, so no further PrecacheTask can run on this executor
        // after the viewer closes.
        executor.shutdown();
        // Releases the shared pagination singleton.
        pagerHolder.release();

    }

    /**
     * 清除 open 任务引用
     */
    public void clearOpenTask() {
        // Clears the holder slot so that a later attachOpenTask finds no task.
        getTaskHolder().setEpubRenderer(null);
        openTask = null;
    }

    @Override
    protected void onForceClose() {
    }

    public boolean isPrecacheReady() {
        return pageDataReady;
    }

    @Override
    public void updateToolBar() {
        if (footerFragment != null) {
            footerFragment.updateViews();
        }
    }

    @Override
    public int[] getToolBarLocation() {
        // Returns null when the footer has not been created yet.
        if (footerFragment != null) {
            return footerFragment.getSearchButtonLocation();
        }
        return null;
    }

    @Override
    protected void reloadPageData() {
        // Builds the loader with the flag set to true, whereas onBookChanged passes false; both
        // are stored in the task holder's PDF viewer slot.
        pageDataLoader = new PageDataLoader(this, epubState.bookId,
                epubState.section.columns, true);
        pageDataLoader.executeOnExecutor(VVPApplication.instance.executor);
        getTaskHolder().setPdfViewer(pageDataLoader);
    }

    @Override
    public void onFinished() {
        // Records the finished book on the application object before the viewer closes.
        VVPApplication.instance.finishedBookId = epubState.bookId;
        VVPApplication.instance.bookFinished = true;
        closeViewer();
    }

    @Override
    public void onBookmarkClick(int ch, float ratio) {
        // When the ratio is positive and the resolved page is not the chapter's last, the target
        // moves one page forward; for example, page 4 of 10 becomes 5. Page 10 of 10, or a ratio
        // of 0, stays unchanged.
        EpubPageData pageData = pagerHolder.positionAtProgress(ch, ratio);
        if (ratio > 0 && pageData.page < pageData.pageCount) {
            pageData.page++;
        }
        if (!pageData.isEmpty()) {
            dismissMenuAndGoTo(pageData);
        }
    }

    public void showImageLink(int pos, int idx, int totalPages, int topWebPadding) {
        ImageLinkFragment fragment = ImageLinkFragment.newInstance(pos, idx, totalPages, topWebPadding);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        // Added to the back stack so that back removes this overlay instead of closing the viewer.
        ft.add(R.id.container_fullscreen_link, fragment, "tag_frag_viewer_epub_image_link").commit();
    }

    /**
     * 跳转到指定页面。
     *
     * <p>若需要重新分页，则记录新位置并重建 adapter；否则换算为物理页后切页。</p>
     *
     * @param pageData 目标页（含章节号、章内页码、章内总页数）
     */
    public void goToPage(EpubPageData pageData) {
        // If loadAround returns true, the position is stored and the adapter is rebuilt;
        // refreshAdapter then calls goToPage again with the position recomputed from epubState.
        if (pagerHolder.loadAround(pageData, 3)) {
            epubState.chapterIndex = pageData.section;
            if (pageData.page == pageData.pageCount) {
                epubState.chapterRatio = 1F;
            } else {
                // Stores the middle of the page so it maps back to the same page: page 3 of 10
                // gives (3 - 0.5) / 10 = 0.25, inside page 3's range of 0.2 to 0.3. The last page
                // is stored as 1.0.
                epubState.chapterRatio = (pageData.page - .5F) / pageData.pageCount;
            }

            refreshAdapter();
        } else {
            // Otherwise the virtual index is converted to the physical index that the ViewPager
            // uses.
            int virtu = pagerHolder.getPageIndex(pageData);
            int physical = EpubPageMath.getPhysicalPage(
                    epubState.doublePage, epubState.pagingMode,
                    pagerHolder.getTotalPages(), virtu);
            setPage(physical);
        }

    }

    /**
     * 关闭菜单对话框（若已显示）后跳转到指定页面。
     */
    private void dismissMenuAndGoTo(EpubPageData pageData) {
        EpubMenuDialog menuDialog = (EpubMenuDialog) getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
        if (menuDialog != null) {
            // dismissAllowingStateLoss lets the dismiss succeed even after the instance state has
            // been saved.
            menuDialog.dismissAllowingStateLoss();
        }
        goToPage(pageData);
    }

    @Override
    public void onSectionLoaded(Section section, Object o, int itemType, boolean isLocal,
            HashMap<Integer, Boolean> statusMap, HashMap<String, Question> questionMap) {
        hideLoadingDialog();
        // Only item types accepted by isZeroOrOne are handled. For a local section, status 3 that
        // is not hidden refreshes the footer and restarts the reader; status 2, or status 3 that
        // is hidden, falls through to the page save; any other status stops here. A remote section
        // continues only when its type equals bookId and it is hidden.
        if (section != null && ItemTypes.isZeroOrOne(itemType)) {
            epubState.section = section;
            if (isLocal) {
                if (o != null) {
                    // A non-null payload replaces the whole bookmark list.
                    epubState.bookmarks = (ArrayList) o;
                }
                if (epubState.section.status == 2) {
                } else if(epubState.section.status == 3) {
                    if(epubState.section.hidden) {
                    } else {
                        refreshFooter();
                        restartReader(epubState);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if (section.type != epubState.bookId || !section.hidden) {
                    return;
                }
            }
            startPageSaveTask();
        }
    }

    private void startPageSaveTask() {
        // Passes the current chapter and ratio, and stores the task in the holder so
        // attachPageSaveTask can re-attach it after recreation.
        pageSaveTask = new EpubPageSaveTask(this, true, epubState.section.columns, epubState.bookId,
                epubState.chapterIndex, epubState.chapterRatio);
        pageSaveTask.executeOnExecutor(VVPApplication.instance.executor);
        getTaskHolder().setEpubPageView(pageSaveTask);
    }

    public void onSearchText(String searchText) {
        // Null or empty search text is ignored.
        if (!TextUtils.isEmpty(searchText)) {
            startSearch(searchText);
        }
    }

    // ==================== 搜索/跳转 ====================

    @Override
    protected void onBookChanged(int bookId, int mode) {
        // Because && binds tighter than ||, the member check applies only to mode 2; mode 1
        // reloads whenever the section's type matches bookId.
        if (mode == 1 && epubState.section != null && epubState.section.type == bookId
                || mode == 2 && epubState.linkedSection != null && epubState.linkedSection.type == bookId
                && VVPApplication.instance.member != null) {
            pageDataLoader = new PageDataLoader(this, epubState.bookId,
                    epubState.section.columns, false);
            pageDataLoader.executeOnExecutor(VVPApplication.instance.executor);
            getTaskHolder().setPdfViewer(pageDataLoader);
        }

    }

    /**
     * 保存阅读位置到本地（截流 500ms 后写入，快速翻页时只保存最后一页）。
     */
    private void scheduleSaveState() {
        // Each call removes the pending runnable, so a save starts only 500 ms after the last page
        // change. A save task still running when the new one starts is cancelled.
        if (saveRunnable != null) {
            handler.removeCallbacks(saveRunnable);
        }
        saveRunnable = () -> {
            if (saveStateTask != null) {
                saveStateTask.cancel(true);
                saveStateTask = null;
            }
            saveStateTask = new SaveReadingStateTask();
            saveStateTask.executeOnExecutor(VVPApplication.instance.executor);
        };
        handler.postDelayed(saveRunnable, 500L);
    }

    /**
     * 在后台按新位置重新分页。
     */
    private void startApplyPosition(EpubPageData pageData) {
        // Only the task for the most recent position is kept; an earlier one is cancelled.
        if (applyPositionTask != null) {
            applyPositionTask.cancel(true);
            applyPositionTask = null;
        }
        applyPositionTask = new ApplyPositionTask();
        applyPositionTask.executeOnExecutor(VVPApplication.instance.executor, pageData);
    }

    /**
     * 跳转到指定章节的开头。
     */
    public void goToSection(int sectionId) {
        // The id is clamped to a valid chapter, and a ratio of 0 targets that chapter's first
        // page; an empty result does nothing.
        int chapterIndex = pagerHolder.clampSection(sectionId);
        EpubPageData pageData = pagerHolder.positionAtProgress(chapterIndex, 0);
        if (pageData.isEmpty()) {
            return;
        }
        goToPage(pageData);
    }

    @Override
    public void onMenuItemClick(int virtualPage) {
        // Resolves the start of the section containing the given virtual page; an empty result is
        // ignored.
        EpubPageData pageData = pagerHolder.sectionStart(virtualPage);
        if (pageData.isEmpty()) {
            return;
        }
        dismissMenuAndGoTo(pageData);
    }

    // ==================== Apply position after scroll ====================

    /**
     * 后台按新位置分页，页数变化时刷新 adapter。
     */
    private class ApplyPositionTask extends AsyncTask<EpubPageData, Void, Integer> {

        @Override
        protected Integer doInBackground(EpubPageData... params) {
            // A cancelled task returns 0, which the total > 0 check in onPostExecute ignores.
            if (isCancelled()) {
                return 0;
            }
            EpubPageData pageData = params[0];
            // Paginates three units around the position on a background thread, then returns the
            // resulting physical page count.
            pagerHolder.loadAround(pageData, 3);

            return EpubPageMath.getPhysicalPage(
                    epubState.doublePage, epubState.pagingMode,
                    pagerHolder.getTotalPages(), pagerHolder.getTotalPages()) + 1;
        }

        @Override
        protected void onPostExecute(Integer total) {
            super.onPostExecute(total);
            // Skips UI work if the activity was destroyed while the task ran.
            if (isDestroyed()) {
                return;
            }
            // The adapter is rebuilt only when the physical count has changed, so ordinary page
            // turns do not reset the pager.
            if (total > 0 && viewPager.getAdapter().getCount() != total) {
                refreshAdapter();
            }
        }

    }

    /**
     * 重新分页整本书，完成后重建 adapter 并重新预加载。
     */
    private class RefreshPagesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Re-paginates around the current position using the trial mode and page limit. It
            // updates sectionSum, which PrecacheTask uses as its loop bound.
            EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
            pagerHolder.prepare(epubState.trialMode, epubState.trialPageLimit, pageData, 3);
            epubState.sectionSum = pagerHolder.getSectionSum();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On the main thread, it rebuilds the adapter, restarts the precache and puts the
            // footer into its paginating state until the precache completes.
            if (!isDestroyed()) {
                refreshAdapter();
                startPrecache();
                footerFragment.resetProgress();
                footerFragment.showPaginating();
            }
        }

    }

    /**
     * 后台逐章预加载，每章之间暂停 100ms；
     * 完成后通知当前页并更新底部进度。
     */
    private class PrecacheTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Chapters are numbered from 1 to sectionSum; with a sectionSum of 0 the loop is
            // skipped and the task reports success at once.
            int total = epubState.sectionSum;
            for (int p = 1; p <= total; p++) {
                // Cancellation is checked before and after each chapter load, so a cancelled run
                // stops after at most one more chapter.
                if (isCancelled()) {
                    return false;
                }
                pagerHolder.loadSectionPageCount(p);
                if (isCancelled()) {
                    return false;
                }
                try {
                    // Pauses 100 ms between chapters.
                    Thread.sleep(100L);
                } catch (
                        InterruptedException e) {
                    e.printStackTrace();
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled or aborted run leaves pageDataReady false.
            if (precacheAborted || !result) return;

            pageDataReady = true;

            if (!isDestroyed()) {
                // Tells the current page's listener to clear, now that page data is complete.
                listenerRegistry.dispatchClear(currentPage);

                int[] pair = EpubPageMath.getVirtualPages(
                        epubState.doublePage, epubState.pagingMode, currentPage);

                EpubPageData pageData = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
                int progress = pagerHolder.getAbsolutePageNumber(pageData);
                int max, current;
                // When the left virtual slot is below 1, the footer shows current 0 and max equal
                // to the absolute page. Otherwise absolute page 7 gives setPageNumbers(7, 8,
                // total).
                if (pair[0] < 1) {
                    max = progress;
                    current = 0;

                } else {
                    max = progress + 1;
                    current = progress;
                }
                footerFragment.setPageNumbers(current, max, pagerHolder.computeCachedPageTotal());

                updateFooterProgress();
            }
        }

    }

    // ==================== Save reading state ====================

    /**
     * 异步保存当前阅读位置
     */
    private class SaveReadingStateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Saves only for item types accepted by isZeroOrOne; the timestamp is in seconds.
            if (ItemTypes.isZeroOrOne(epubState.section.columns)) {
                BookLauncher.getInstance().saveLastPosition(
                        epubState.bookId, epubState.userId, epubState.chapterIndex, epubState.chapterRatio,
                        System.currentTimeMillis() / 1000L
                );

                // The database is released in the finally block even if the update throws.
                MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    DatabaseTasks.updateRecord(mainDB, epubState.bookId, epubState.chapterIndex);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Refreshes the bookmark button on the main thread once the save has finished.
            updateToolBarBookmark();
        }

    }

    // ==================== Inner classes ====================

    /**
     * 注册表：维护多个 {@link ViewerPageListener} 的注册、查找和分发。
     */
    public class PageListenerRegistry {
        /**
         * Listeners are keyed by physical page id; registering an existing id replaces its
         * listener. Dispatching to an id with no listener does nothing, and tap or long-press then
         * returns false.
         */
        private SparseArray<ViewerPageListener> listeners = new SparseArray<>();

        public void register(int pageId, ViewerPageListener viewerPageListener) {
            listeners.put(pageId, viewerPageListener);
        }

        public void remove(int pageId) {
            listeners.remove(pageId);
        }

        public void clear() {
            listeners.clear();
        }

        public void dispatchClear(int pageId) {
            ViewerPageListener listener = listeners.get(pageId);
            if (listener != null) {
                listener.onClear();
            }
        }

        public void dispatchSelect(int pageId, int virtualPage, boolean bookmarked) {
            ViewerPageListener listener = listeners.get(pageId);
            if (listener != null) {
                listener.onSelect(virtualPage, bookmarked);
            }
        }

        /**
         * 应用新的主题，Activity 未销毁时刷新 adapter。
         */
        public void applyColorScheme(String scheme) {
            // The colour scheme is applied to the pager holder first; the adapter is then rebuilt
            // so pages render with it.
            pagerHolder.updateColors(scheme);
            if (!isDestroyed()) {
                refreshAdapter();
            }
        }

        public boolean dispatchTap(int pageId, float rawX, float rawY) {
            ViewerPageListener listener = listeners.get(pageId);
            if (listener != null) {
                return listener.onTap(rawX, rawY);
            }
            return false;
        }

        public boolean dispatchLongPress(int pageId, float rawX, float rawY) {
            ViewerPageListener listener = listeners.get(pageId);
            if (listener != null) {
                return listener.onLongPress(rawX, rawY);
            }
            return false;
        }
    }

    /**
     * 单个物理页的监听器。
     */
    public interface ViewerPageListener {

        /**
         * 预加载完成或翻到该页时调用。
         */
        void onClear();

        /**
         * 通知指定虚拟页的书签状态。
         */
        void onSelect(int n, boolean rawIndexStart);

        /**
         * 单击：返回 {@code true} 表示已处理。
         */
        boolean onTap(float rawX, float rawY);

        /**
         * 长按：返回 {@code true} 表示已处理。
         */
        boolean onLongPress(float rawX, float rawY);

    }

    // ==================== Lifecycle detach ====================

    /**
     * 清除保存任务和打开任务的引用
     */
    public void detachListeners() {
        // Unlike detachTasks, this drops the task references and empties both holder slots.
        getTaskHolder().setEpubPageView(null);
        pageSaveTask = null;

        getTaskHolder().setEpubRenderer(null);
        openTask = null;
    }

    /**
     * 解除任务对本 Activity 的回调引用。
     */
    private void detachTasks() {
        // The tasks keep running but no longer refer to this activity.
        if (openTask != null) {
            openTask.setActivity(null);
        }
        if (pageSaveTask != null) {
            pageSaveTask.setListener(null);
        }
    }

    /**
     * 重新挂载保留的保存任务。
     */
    private void attachPageSaveTask() {
        // The field is replaced from the holder even when the holder is empty.
        pageSaveTask = getTaskHolder().getEpubPageView();
        if (pageSaveTask != null) {
            pageSaveTask.setListener(this);
        }
    }

    /**
     * 按保存的章节和位置准备分页，并开始预加载。
     */
    protected void restorePosition() {
        // Parses the saved chapter, loads three units around the saved position, and only then
        // starts the precache.
        pagerHolder.parseSection(epubState.chapterIndex);
        EpubPageData page = pagerHolder.positionAtProgress(epubState.chapterIndex, epubState.chapterRatio);
        pagerHolder.loadAround(page, 3);

        startPrecache();

    }

    private void attachOpenTask() {
        // The field is overwritten with whatever the holder holds, including null.
        openTask = getTaskHolder().getEpubRenderer();
        if (openTask != null) {
            openTask.setActivity(this);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 菜单对话框关闭后取消底部菜单按钮的选中状态。
     */
    public void onMenuDismissed() {
        if (footerFragment != null) {
            footerFragment.hideMenuIndicator();
        }
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // Written to both the reading state and the stored preferences.
        epubState.nightMode = nightMode;
        EpubPrefs.setNightMode(nightMode);
    }

    // ==================== Toolbar listener ====================

    /**
     * EpubFooterFragment.FooterListener 的具体实现。
     */
    private class ToolBarListener implements EpubFooterFragment.FooterListener {

        @Override
        public void onQuit() {
            closeViewer();
        }

        @Override
        public void onPageColorChanged(String theme) {
            // Routed through the registry, which updates the colours and rebuilds the adapter.
            listenerRegistry.applyColorScheme(theme);
        }

        // ---- 书签 ----

        @Override
        public void onBookMark() {
            // In double-page mode the left page is toggled when it is a valid target, otherwise
            // the right page is.
            int virtu = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage)[0];
            int virtu2 = virtu + 1;
            int totalPages = pagerHolder.getTotalPages();

            if (epubState.doublePage) {
                if (PageLayout.isValidPageTarget(totalPages, virtu, epubState.trialMode)) {
                    toggleBookmark(virtu, totalPages);
                } else {
                    toggleBookmark(virtu2, totalPages);
                }
            } else {
                toggleBookmark(virtu, totalPages);
            }
        }

        /**
         * 切换某一页的书签状态：已有则删除，否则添加。
         */
        private void toggleBookmark(int virtualPage, int effectiveTotalPages) {
            if (!PageLayout.isValidPageTarget(effectiveTotalPages, virtualPage, epubState.trialMode)) {
                return;
            }

            EpubPageData pageData = pagerHolder.positionAtPageIndex(virtualPage);
            if (pageData.isEmpty()) {
                return;
            }

            // toggle
            int resolvedPosition = 0;
            float ratioStart = 0;
            float ratioEnd = 0;
            if (pageData != null) {
                resolvedPosition = pageData.section;
                ratioStart = (pageData.page - 1) / (float) pageData.pageCount;
                ratioEnd = (float) pageData.page / (float) pageData.pageCount;
            }

            int rangeIndexStart = (int) (ratioStart * 100000);
            int rangeIndexEnd = (int) (ratioEnd * 100000);
            boolean foundBookmark = false;
            // Removes every matching bookmark. Iterating backwards means each removal shifts only
            // entries already visited.
            for (int i = epubState.bookmarks.size() - 1; i >= 0; i--) {
                EpubBookmark bookmark = epubState.bookmarks.get(i);
                if (bookmark.sectionNo == resolvedPosition &&
                        bookmark.position >= rangeIndexStart && bookmark.position < rangeIndexEnd) {
                    epubState.bookmarks.remove(bookmark);
                    foundBookmark = true;
                }
            }

            if (foundBookmark) {
                // 删除书签：dispatch off + 工具条重置
                setPageBookmark(virtualPage, false);
                footerFragment.setBookmarked(false);

                // A removal is also persisted through BookLauncher.
                BookLauncher.getInstance().deleteEpubBookmark(pageData, epubState.bookId, epubState.userId);
            } else {
                // 添加书签：dispatch on + 工具条点亮
                setPageBookmark(virtualPage, true);
                footerFragment.setBookmarked(true);

                // 添加书签
                boolean twoPageMode = epubState.doublePage;
                // The new bookmark records the page's start index, empty text, a flag of 1 in
                // double-page mode or 0 otherwise, and the creation time in seconds.
                EpubBookmark bookmark = new EpubBookmark(
                        resolvedPosition, rangeIndexStart, "", twoPageMode ? 1 : 0,
                        (int) (System.currentTimeMillis() / 1000L));

                epubState.bookmarks.add(bookmark);
                // Passes the index of the bookmark just appended, which is the last position in
                // the list.
                BookLauncher.getInstance().updateEpubChapter(epubState.bookmarks, epubState.bookmarks.size() - 1,
                        virtualPage, pagerHolder, epubState.bookId, epubState.userId);
            }
        }

        @Override
        public void onMediaControlButtonClicked(View v) {
        }

        // ---- 进度条 ----

        @Override
        public void onSeekTo(int progress) {
            // Slider progress is 0-based and absolute pages are 1-based, so progress 0 targets
            // page 1.
            if (!pageDataReady || precacheAborted) return;
            EpubPageData pageData = pagerHolder.positionAtAbsolutePage(progress + 1);
            goToPage(pageData);
        }

        @Override
        public void onPrevSection() {
            // In double-page mode, if the left page is the last page of a chapter with several
            // pages, this jumps to that chapter's first page; for example, page 5 of 5 in chapter
            // 3 goes to page 1 of chapter 3.
            if (epubState.doublePage) {
                int[] pair = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage);
                if (pair[0] > 0) {
                    EpubPageData pageData = pagerHolder.positionAtPageIndex(pair[0]);
                    if (!pageData.isEmpty() && pageData.pageCount > 1 && pageData.page == pageData.pageCount) {
                        pageData.page = 1;
                        goToPage(pageData);
                        return;
                    }
                }
            }
            EpubPageData pageData = pagerHolder.previousSectionStart(epubState.chapterIndex);
            // The jump happens only when an earlier chapter was found, so in the first chapter
            // nothing happens.
            if (pageData.section < epubState.chapterIndex) {
                goToPage(pageData);
            }
        }

        @Override
        public void onNextSection() {
            // In double-page mode the right page's chapter is used, so a spread whose right half
            // already starts a new chapter jumps past that chapter.
            int chapter = epubState.chapterIndex;
            if (epubState.doublePage) {
                int[] pair = EpubPageMath.getVirtualPages(epubState.doublePage, epubState.pagingMode, currentPage);
                if (pair[1] <= pagerHolder.getTotalPages()) {
                    EpubPageData pageData = pagerHolder.positionAtPageIndex(pair[1]);
                    if (!pageData.isEmpty()) {
                        chapter = pageData.section;
                    }
                }
            }

            EpubPageData pageData = pagerHolder.nextSectionStart(chapter);
            // The jump happens only when a later chapter was found.
            if (pageData.section > chapter) {
                goToPage(pageData);
            }
        }

    }

    private class FlipHandler implements FlipPageTransformer.FlipListener {

        @Override
        public void onTurnReset() {
            pageShadow.setAlpha(0F);
            // Also ends the programmatic jump that setPage started.
            epubState.pageJumping = false;
        }

        @Override
        public void transformPage(View otherView, float dragPixelOffset) {
            pageShadow.setAlpha(1F);
            // The shadow follows the drag, shifted by shadowWidth.
            pageShadow.setTranslationX(dragPixelOffset + shadowWidth);
        }

    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {/* no-op */}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {/* no-op */}

        @Override
        public void onPageSelected(int position) {
            handlePageSelected(position);
        }

        /**
         * 中央处理页面切换，由两个调用点触发：
         * 1. {@code onPageSelected} — 翻页回调
         * 2. {@code setPage} — 目标页即当前页时
         */
        public void handlePageSelected(int position) {
            // 跳过初始化调用（仅当系统自动恢复 ViewPager 状态时）
            if (!fromIntent && skipPageChange) {
                skipPageChange = false;
                return;
            }
            fromIntent = false;
            skipPageChange = false;

            currentPage = position;

            int[] group = EpubPageMath.getVirtualPages(
                    epubState.doublePage, epubState.pagingMode, position);

            // Uses the left virtual page unless it is below 1, in which case the right one is
            // used.
            int virtual = (group[0] < 1) ? group[1] : group[0];
            EpubPageData pageData = pagerHolder.positionAtPageIndex(virtual);
            epubState.chapterIndex = pageData.section;

            if (pageData.page == pageData.pageCount) {
                epubState.chapterRatio = 1F;
            } else {
                // The page middle is stored the same way as in goToPage, and the last page is
                // stored as 1.0.
                epubState.chapterRatio = (pageData.page - .5F) / pageData.pageCount;
            }

            // footer 更新 item 索引
            if (pageDataReady && !precacheAborted) {
                // Same page-number rule as PrecacheTask.onPostExecute; before the precache
                // finishes, the footer only shows paginating.
                int progress = pagerHolder.getAbsolutePageNumber(pageData);
                int max, current;
                if (group[0] < 1) {
                    max = progress;
                    current = 0;

                } else {
                    max = progress + 1;
                    current = progress;
                }
                footerFragment.setPageNumbers(current, max, pagerHolder.computeCachedPageTotal());
            } else {
                footerFragment.showPaginating();
            }
            // 后台按新位置分页
            startApplyPosition(pageData);
            // The debounced save runs after the background pagination has been queued.
            scheduleSaveState();
            if (pageDataReady && !precacheAborted) {
                updateFooterProgressAfter();
                // Lets the newly shown page's listener clear once page data is ready.
                listenerRegistry.dispatchClear(position);
            }
        }

    }

    private class GestureListener implements ViewerEpubGestureDetectorView.OnGestureListener {

        @Override
        public void onPreviousPage() {
            // Turns stay within physical pages 0 to pageCount - 1.
            if (currentPage > 0) {
                setPage(currentPage - 1);
            }
        }

        @Override
        public void onNextPage() {
            if (currentPage < pageCount - 1) {
                setPage(currentPage + 1);
            }
        }

        @Override
        public boolean onSingleTap(float rawX, float rawY) {
            // Taps and long presses go to the listener registered for the current physical page,
            // whose result is returned.
            return listenerRegistry.dispatchTap(currentPage, rawX, rawY);
        }

        @Override
        public void onCenterTap() {
            // A center tap also restarts the keep-screen-on timer.
            footerFragment.toggleBars();
            keepScreenOn();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {}

        @Override
        public boolean onLongPress(float rawX, float rawY) {
            return listenerRegistry.dispatchLongPress(currentPage, rawX, rawY);
        }

        @Override
        public void onDragEnd(float rawX, float rawY) {
            // The end of a drag hides the bars and restarts the keep-screen-on timer.
            footerFragment.hideBars();
            keepScreenOn();
        }

    }

}
