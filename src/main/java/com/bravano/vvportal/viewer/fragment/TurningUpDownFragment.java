/*
 * Shows a paged document as a vertical RecyclerView list in which adapter position p holds page p
 * + 1, and keeps the shared PdfViewState page fields in step with what is on screen.
 * ScrollListener tracks the net drag direction and, when scrolling stops, calls
 * TurningPageManager.refreshLayout. That method prepares newly visible pages, picks a target page
 * using an edge threshold, writes it into PdfViewState, records a page-view statistic and pushes
 * lock and highlight state to the ViewerControlCallback. Most public methods forward media and
 * lifecycle events to the manager, which reaches page views through their item ids.
 * GestureListener sends taps, long presses and flings to the callback or to the active pages.
 */
package com.bravano.vvportal.viewer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.viewer.callback.ViewerControlCallback;
import com.bravano.vvportal.viewer.pdf.PdfQuestionHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.pdf.turning.PageAdapter;
import com.bravano.vvportal.viewer.pdf.turning.TurningPageView;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 上下翻页模式
 */

public class TurningUpDownFragment extends ViewerFragment {
    /**
     * Created in onCreate, so it already exists when onCreateView sets up the RecyclerView and the
     * first scroll callbacks call into it.
     */
    public TurningPageManager pageManager;
    private ViewerControlCallback turningListener;
    private PageAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private GestureListener gestureListener;
    private ScrollListener scrollListener;
    /**
     * Only carries the delayed keep-screen runnable; onDestroy removes whatever is still pending
     * on it.
     */
    private Handler handler;//页面是否保持亮屏唤醒事件
    private Runnable keepScreenRunnable;
    private PdfViewState viewerContext;
    /**
     * Distance in pixels within which a page edge counts as nearly scrolled out; with a
     * screenHeight of 2000 it is 400.
     */
    private int edgeThreshold;//上下翻页边界阀值
    final float thresholdRatio = 0.2f;//边界阀值占可见高度的比例

    public static TurningUpDownFragment newInstance() {
        return new TurningUpDownFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_turning_up_down, container, false);

        // viewerContext has to be taken from the activity first, because initPageData,
        // setupRecyclerView and every later page calculation read it.
        viewerContext = activity.pdfViewState;

        initPageData();

        // bindViews must run before setupRecyclerView, which configures recyclerView and ends by
        // scrolling to the currentPage that initPageData has just set.
        bindViews(view);

        setupRecyclerView();
        initBaseViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        pageManager = new TurningPageManager();
    }

    @Override
    public void onDestroy() {
        turningListener = null;
        if (pageManager != null)
            pageManager.clearPages();
        handler.removeCallbacksAndMessages(null);
        if (adapter != null)
            adapter.release();
        super.onDestroy();
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_viewer_book);
    }

    /**
     * 页面数据初始化
     */
    private void initPageData() {
        // The requested page is clamped against viewWidth, which this class also passes as the
        // adapter's page count; nextPage is always set one past currentPage.
        int currentPage = PageLayout.clampPage(viewerContext.requestedPage, viewerContext.viewWidth);
        viewerContext.currentPage = currentPage;
        viewerContext.nextPage = currentPage + 1;
        float[] s = PageLayout.computeScaledRect(viewerContext.pageWidth, viewerContext.pageHeight, 4);
        viewerContext.applyViewMatrix(s);
        edgeThreshold = (int) (viewerContext.screenHeight * thresholdRatio);
    }

    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(activity);
        adapter = new PageAdapter(activity, viewerContext);
        // Page count for the list comes from viewWidth; refreshPages repeats this when the layout
        // changes.
        adapter.setPageCount(viewerContext.viewWidth);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        scrollListener = new ScrollListener();
        // The listener is attached before scrollToPage so the scroll callbacks from the initial
        // positioning already reach it.
        recyclerView.addOnScrollListener(scrollListener);
        updateBottomMargin();
        scrollToPage(viewerContext.currentPage);
    }

    /**
     * Type 2 keeps the screen on with no timeout, type 1 keeps it on and clears the flag after 240
     * * 1000 ms (240 seconds), and any other type does nothing. Both handled types cancel a
     * pending runnable first, so an earlier timer cannot turn the flag off early.
     */
    public void setKeepScreenOn(int type) {
        switch (type) {
            case 2:
                if (keepScreenRunnable != null)
                    handler.removeCallbacks(keepScreenRunnable);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 1:
                if (keepScreenRunnable != null)
                    handler.removeCallbacks(keepScreenRunnable);

                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenRunnable = new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };
                handler.postDelayed(keepScreenRunnable, 240 * 1000);
                break;
            default:
                break;
        }
    }

    public void dispatchPageEvent(int pageIndex, int event) {
        if (pageManager != null)
            pageManager.sendPageEvent(pageIndex, event);
    }

    public void setTurningListener(ViewerControlCallback turningListener) {
        this.turningListener = turningListener;
    }

    public void hideMediaItem(final MediaItem mediaItem) {
        if (pageManager != null)
            pageManager.hideMediaItem(mediaItem);
    }

    public void updateMediaItem(final MediaItem mediaItem, final boolean needShowBtn, final LinkInfo linkInfo) {
        if (pageManager != null)
            pageManager.updateMediaItem(mediaItem, needShowBtn, linkInfo);
    }

    public void showMediaItems(HashMap<Integer, MediaItemInfo> itemMap, HashSet<Integer> pageRange, final LinkViewBase indicator) {
        if (pageManager != null)
            pageManager.showMediaItems(itemMap, pageRange, indicator);
    }

    public GestureListener getGestureListener() {
        if (gestureListener == null)
            gestureListener = new GestureListener();

        return gestureListener;
    }

    public LinkViewBase findMediaView(final MediaItem item) {
        if (pageManager != null)
            return pageManager.findMediaView(item);

        return null;
    }

    public void onPageReady(int pageIndex) {
        if (pageManager != null)
            pageManager.clearPage(pageIndex);
    }

    /**
     * Recomputes the bottom margin and page count before refreshing, because a layout change can
     * alter viewD, fitWidth or viewWidth.
     */
    public void refreshPages() {
        updateBottomMargin();
        adapter.setPageCount(viewerContext.viewWidth);
        adapter.refresh();
    }

    public void onPageHidden(int pageIndex) {
        if (pageManager != null)
            pageManager.hidePage(pageIndex);
    }

    public void onPageStopped() {
        if (pageManager != null)
            pageManager.stopVisiblePages();
    }

    public void onPagePaused() {
        if (pageManager != null)
            pageManager.pauseVisiblePages();
    }

    /**
     * Page numbers are 1-based and adapter positions 0-based, so page 7 is position 6;
     * out-of-range pages are ignored.
     */
    public void scrollToPage(int pageIndex) {

        if (!PageLayout.isPageNumberValid(viewerContext.viewWidth, pageIndex)) {
            return;
        }

        int targetIndex = pageIndex - 1;
        int currIndex = layoutManager.findFirstVisibleItemPosition();

        // When the target is already the first visible item, no scroll would happen and no scroll
        // callback would fire, so the current page is recomputed directly with the downward rule.
        if (currIndex == targetIndex) {
            if (pageManager != null) {
                pageManager.refreshLayout(ScrollListener.SCROLL_DIRECTION_DOWN);
            }
        } else {
            layoutManager.scrollToPositionWithOffset(targetIndex, 0);
        }
    }

    /**
     * Returns the manager's own active set, not a copy, so later changes show through; without a
     * manager it returns a new empty set.
     */
    public HashSet<Integer> getSelectedPages() {
        HashSet<Integer> pageList = new HashSet<>();
        if (pageManager != null) {
            pageList = pageManager.getActivePages();
        }
        return pageList;
    }

    public boolean isPageSelected(int currentPageIndex) {
        return pageManager != null && pageManager.isPageActive(currentPageIndex);
    }

    public void onPageRelease(int pageIndex) {
        if (pageManager != null) {
            pageManager.releasePage(pageIndex);
        }
    }

    /**
     * Only asks the activity to jump to currentPage + 1; currentPage itself is updated later by
     * the page manager. The return value tells whether the step was allowed.
     */
    public boolean goToNextPage() {
        boolean canNext = PageLayout.canStepPage(true, viewerContext.currentPage, viewerContext.viewWidth);
        if (canNext) {
            int pageIndex = viewerContext.currentPage + 1;
            activity.jumpToPage(pageIndex);
        }
        return canNext;
    }

    public void toggleCurrentPage() {
        togglePageSelected(viewerContext.currentPage);
    }

    public void onPageResumed() {
        if (pageManager != null) {
            pageManager.resumeVisiblePages();
        }
    }

    public void onPageStarted() {
        if (pageManager != null) {
            pageManager.startVisiblePages();
        }
    }

    public void onPageVisible() {
        if (pageManager != null) {
            pageManager.displayVisiblePages();
        }
    }

    public void onPageClosed() {
        if (pageManager != null) {
            pageManager.releaseVisiblePages();
        }
    }

    private void updateBottomMargin() {
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams());
        // With fitWidth on and viewD taller than the screen, the margin becomes negative: a
        // screenHeight of 2000 and viewD of 2300 give -300. Otherwise it is 0. The value is
        // written into the existing layout params object.
        lp.bottomMargin = viewerContext.fitWidth && viewerContext.viewD > viewerContext.screenHeight ? (int) (viewerContext.screenHeight - viewerContext.viewD) : 0;
    }

    /**
     * Toggles the bookmark on a page: an unmarked page becomes active, locks the callback, joins
     * pageList, gets a stored bookmark and is recorded with statistics type 2; a marked page
     * reverses each step and uses type 1.
     */
    private void togglePageSelected(int pageIndex) {
        if (!PageLayout.isValidPageTarget(viewerContext.viewWidth, pageIndex, viewerContext.fitWidth)) {
            return;
        }

        boolean selected = viewerContext.pageList.contains(pageIndex);
        int bookId;
        int ownerId;
        int statisticsType;
        long startTime = viewerContext.startTime;
        if (selected) {
            if (pageManager != null) {
                pageManager.setPageActive(pageIndex, false);
            }

            if (turningListener != null) {
                turningListener.setLocked(false);
            }

            // Boxing makes remove match by value, so the page number itself is removed rather than
            // an element at that index in case pageList is a List.
            viewerContext.pageList.remove(Integer.valueOf(pageIndex));
            BookLauncher.getInstance().deletePageBookmark(pageIndex, viewerContext.bookId, viewerContext.userId);
            bookId = viewerContext.bookId;
            ownerId = viewerContext.bookInfo.ownerId;
            statisticsType = 1;
        } else {
            if (pageManager != null) {
                pageManager.setPageActive(pageIndex, true);
            }

            if (turningListener != null) {
                turningListener.setLocked(true);
            }

            viewerContext.pageList.add(Integer.valueOf(pageIndex));
            BookLauncher.getInstance().addPageBookmark(pageIndex, viewerContext.bookId, viewerContext.userId);
            bookId = viewerContext.bookId;
            ownerId = viewerContext.bookInfo.ownerId;
            statisticsType = 2;
        }

        StatisticRecorder.recordPageMark(bookId, ownerId, pageIndex, startTime, statisticsType);
    }


    /**
     * Keeps three page sets: activePages, filled by addActivePage and emptied by detachPage, is
     * what touch, fling and highlight work iterate; visiblePages limits which holders getPageView
     * returns; pendingPages holds visible pages on which prepare() has already been called.
     */
    public class TurningPageManager {
        private HashSet<Integer> activePages = new HashSet<>();
        private HashSet<Integer> visiblePages = new HashSet<>();
        private HashSet<Integer> pendingPages = new HashSet<>();
        /**
         * Target page chosen by the previous refreshLayout, starting at -1, used to skip repeating
         * lock and question events while the page stays the same.
         */
        private int lastPage = -1;

        public TurningPageManager() {
        }

        public synchronized void clearPages() {
            activePages.clear();
            visiblePages.clear();
            pendingPages.clear();
        }

        public synchronized void addActivePage(final int pageIndex) {
            activePages.add(pageIndex);
            updateCurrentPage();
        }

        /**
         * Runs the same target selection as refreshLayout after the active set changes, but it
         * neither clears pageJumpRequested nor pushes lock or highlight state.
         */
        private synchronized void updateCurrentPage() {

            int targetPage = calcTargetPage(scrollListener.scrollDirection);
            if (activity.pageJumpRequested) {
                targetPage = viewerContext.requestedPage;
            }

            // The page is set only when a target exists and either a jump is pending or the target
            // differs from currentPage.
            if (targetPage != -1 && (activity.pageJumpRequested || viewerContext.currentPage != targetPage)) {
                setCurrentPage(targetPage);
            }
        }

        private void setCurrentPage(final int targetPage) {
            boolean pageChanged = false;

            // The change test happens before currentPage is overwritten; requestedPage is also set
            // so calcTargetPage keeps preferring this page while it remains in view.
            pageChanged = viewerContext.currentPage != targetPage;

            viewerContext.currentPage = targetPage;
            viewerContext.nextPage = viewerContext.currentPage + 1;
            viewerContext.requestedPage = targetPage;
            // A page view is recorded on every call, including a jump to the page already shown.
            StatisticRecorder.recordPageView(viewerContext.bookId, viewerContext.bookInfo.ownerId, viewerContext.currentPage, viewerContext.startTime, viewerContext.bookInfo.viewMode);

            if (turningListener != null) {
                // onPageChange fires on every call, while media stopping and the highlight update
                // happen only when the page really changed.
                turningListener.onPageChange();
                if (pageChanged) {
                    turningListener.onMediaStop();
                    // Only active pages that PageLayout.isPageAvailable accepts are passed on as
                    // highlighted.
                    HashSet<Integer> activePages = new HashSet<>();
                    for (int page : this.activePages) {
                        if (PageLayout.isPageAvailable(viewerContext.bookId, page, viewerContext.fitWidth,
                                viewerContext.viewWidth)) {
                            activePages.add(page);
                        }
                    }
                    turningListener.setHighlightedPages(activePages);
                }
            }
        }

        /**
         * Picks the page to treat as current from the visible range. The default is requestedPage
         * when it lies inside the visible pages, otherwise the first visible page. When moving
         * down or with no direction, if the first visible item's bottom is within edgeThreshold of
         * the list top and more than one item shows, the second visible page wins. For example,
         * with positions 4 to 5 visible, a threshold of 400 and the first bottom at 300, the
         * result is page 6.
         */
        private int calcTargetPage(int scrollDirection) {
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            // -1 means nothing is laid out yet; every caller skips the update for -1.
            if (firstVisiblePosition == -1 || lastVisiblePosition == -1)
                return -1;

            View firstView = layoutManager.findViewByPosition(firstVisiblePosition);
            View lastView = layoutManager.findViewByPosition(lastVisiblePosition);
            // 上边缘与recyclerView的距离
            int top = layoutManager.getDecoratedBottom(firstView);
            // 底边缘与recyclerView的距离
            int bottom = layoutManager.getDecoratedTop(lastView);
            // 默认选中第一个可见item
            int targetPage = -1;
            targetPage = (firstVisiblePosition + 1) <= viewerContext.requestedPage
                    && viewerContext.requestedPage <= lastVisiblePosition + 1 ? viewerContext.requestedPage : firstVisiblePosition + 1;
            int penultimatePosition = firstVisiblePosition;
            if (scrollDirection == ScrollListener.SCROLL_DIRECTION_DOWN
                    || scrollDirection == ScrollListener.SCROLL_DIRECTION_NORMAL) {
                // 上滑
                if (top <= edgeThreshold && lastVisiblePosition > firstVisiblePosition) {
                    // This branch overrides the requestedPage default as well, so the nearly
                    // hidden first page is never chosen.
                    penultimatePosition += 1;
                    // 选中第二个可见item
                    targetPage = penultimatePosition + 1;
                }
            } else if (scrollDirection == ScrollListener.SCROLL_DIRECTION_UP) {
                // 下滑
                if ((viewerContext.screenHeight - bottom) <= edgeThreshold
                        && lastVisiblePosition > firstVisiblePosition) {
                    // Moving up, screenHeight minus the last item's top is how much of the last
                    // page shows. With screenHeight 2000, a last top of 1700 and positions 4 to 6
                    // visible, 300 is within 400, so position 5 (page 6) is chosen.
                    penultimatePosition = lastVisiblePosition - 1;
                    // 选中倒数第二个可见item
                    targetPage = penultimatePosition + 1;
                }
            }
            return targetPage;
        }

        /**
         * Returns a holder only for pages in visiblePages, looked up by item id pageIndex - 1, so
         * the adapter's item ids must equal adapter positions; any other page yields null.
         */
        private synchronized TurningPageView getPageView(int pageIndex) {
            TurningPageView pageView = null;
            if (visiblePages.contains(pageIndex)) {
                pageView = (TurningPageView) recyclerView.findViewHolderForItemId((long) (pageIndex - 1));
            }
            return pageView;
        }

        public synchronized void addVisiblePage(int pageIndex) {
            visiblePages.add(pageIndex);
        }

        public synchronized void removeVisiblePage(int pageIndex) {
            visiblePages.remove(pageIndex);
            // Dropping the page from pendingPages means it is prepared again the next time it
            // becomes visible.
            pendingPages.remove(pageIndex);
        }

        public HashSet<Integer> getActivePages() {
            return activePages;
        }

        /**
         * Sets the page directly, bypassing calcTargetPage, then applies the same lock state and
         * page event as a refresh on a new page.
         */
        public synchronized void setCurrentPageAndRefresh(final int pageIndex) {
            setCurrentPage(pageIndex);
            boolean isMarked = isPageMarked(viewerContext.currentPage);
            if (turningListener != null) {
                turningListener.setLocked(isMarked);
            }

            PdfQuestionHelper.postPageEvent(viewerContext.currentPage, viewerContext.currentPage);
        }

        public LinkViewBase findMediaView(final MediaItem item) {
            TurningPageView pageView = getPageView(item.sequence);
            return pageView != null ? pageView.findMediaView(item) : null;
        }

        public boolean isPageActive(int pageIndex) {
            return activePages.contains(pageIndex);
        }

        public synchronized void stopVisiblePages() {
            for (int page : visiblePages) {
                TurningPageView pageView = getPageView(page);
                if (pageView != null) {
                    pageView.stop();
                }
            }
        }

        public void pauseVisiblePages() {
            for (int page : visiblePages) {
                TurningPageView pageView = getPageView(page);
                if (pageView != null) {
                    pageView.pause();
                }
            }
        }

        public synchronized void resumeVisiblePages() {
            for (int page : visiblePages) {
                TurningPageView pageView = getPageView(page);
                if (pageView != null) {
                    pageView.resume();
                }
            }
        }

        public synchronized void startVisiblePages() {
            for (int page : visiblePages) {
                TurningPageView pageView = getPageView(page);
                if (pageView != null) {
                    pageView.start();
                }
            }
        }

        public synchronized void displayVisiblePages() {
            for (int index : visiblePages) {
                TurningPageView pageView = getPageView(index);
                if (pageView != null) {
                    pageView.display();
                }
            }
        }

        public synchronized void refreshLayout(int scrollDirection) {
            if (recyclerView == null)
                return;

            // Pages are taken from the set subtractPages derives from the visible and pending
            // sets; each one whose holder is found is prepared once and recorded as pending.
            HashSet<Integer> deactiveSet = PageLayout.subtractPages(visiblePages, pendingPages);
            if (!deactiveSet.isEmpty()) {
                for (int p : deactiveSet) {
                    TurningPageView pageView = ((TurningPageView) recyclerView.findViewHolderForItemId((long) (p - 1)));
                    if (pageView != null) {
                        pageView.prepare();
                        pendingPages.add(p);
                    }
                }
            }

            // 优先使用activity里记录的要显示的页号
            int targetPage = calcTargetPage(scrollDirection);
            // A pending jump from the activity overrides whatever the scroll position suggests.
            if (activity.pageJumpRequested) {
                targetPage = viewerContext.requestedPage;
            }

            if (targetPage != -1 && (activity.pageJumpRequested || viewerContext.currentPage != targetPage)) {
                setCurrentPage(targetPage);
            }

            // Lock state and the question event are pushed only when the target differs from the
            // previous refresh or a jump was requested, so repeated idle callbacks on one page do
            // not resend them.
            boolean samePage = lastPage == targetPage && !activity.pageJumpRequested;
            lastPage = targetPage;
            if (!samePage) {
                boolean isMarked = isPageMarked(viewerContext.currentPage);
                if (turningListener != null) {
                    turningListener.setLocked(isMarked);
                }

                PdfQuestionHelper.postPageEvent(viewerContext.currentPage, viewerContext.currentPage);
            }
            // Highlights are pushed on every refresh: filtered active pages plus the current page,
            // when PageLayout.isPageAvailable accepts it.
            if (turningListener != null) {
                HashSet<Integer> activePages = new HashSet<>();
                for (int page : this.activePages) {
                    if (PageLayout.isPageAvailable(viewerContext.bookId, page, viewerContext.fitWidth,
                            viewerContext.viewWidth)) {
                        activePages.add(page);
                    }
                }

                ArrayList<Integer> lightPages = new ArrayList<>();
                if (PageLayout.isPageAvailable(viewerContext.bookId, viewerContext.currentPage, viewerContext.fitWidth,
                        viewerContext.viewWidth)) {
                    lightPages.add(viewerContext.currentPage);
                }
                turningListener.setHighlights(activePages, lightPages);
            }
            // The jump flag is consumed only here, so it stays set through any updateCurrentPage
            // calls until the next refresh.
            activity.pageJumpRequested = false;
        }

        private boolean isPageMarked(int targetPage) {
            return PageLayout.isValidPageTarget(viewerContext.viewWidth, targetPage, viewerContext.fitWidth) && viewerContext.pageList.contains(targetPage);
        }

        /**
         * Offers the touch to each active page in turn and stops at the first that consumes it;
         * HashSet iteration order is not defined, so which page is tried first is not fixed.
         */
        public synchronized boolean dispatchTouch(float x, float y) {
            boolean touched = false;
            for (int index : activePages) {
                TurningPageView pageView = getPageView(index);
                if (pageView == null) {
                    continue;
                }

                touched = pageView.dispatchTouch(x, y);
                if (touched) {
                    break;
                }
            }
            return touched;
        }

        public synchronized boolean dispatchFling(float velocityX, float velocityY) {
            boolean flinged = false;
            for (int index : activePages) {
                TurningPageView pageView = getPageView(index);
                if (pageView == null) {
                    continue;
                }

                flinged = pageView.dispatchFling(velocityX, velocityY);
                if (flinged) {
                    break;
                }
            }
            return flinged;
        }

        /**
         * Unlike most methods this looks up holders for every page in pageRange, not just
         * visiblePages; a page missing from itemMap receives a null info.
         */
        public void showMediaItems(HashMap<Integer, MediaItemInfo> itemMap, HashSet<Integer> pageRange, final LinkViewBase indicator) {
            if (pageRange.isEmpty())
                return;

            for (int pageIndex : pageRange) {
                TurningPageView pageView = (TurningPageView) recyclerView.findViewHolderForItemId((long) (pageIndex - 1));
                MediaItemInfo info = itemMap.get(pageIndex);
                if (pageView != null) {
                    // The indicator is handed only to the page whose number matches its media
                    // item's sequence; other pages get null.
                    LinkViewBase v = indicator != null && indicator.mediaItem != null && indicator.mediaItem.sequence == pageIndex ? indicator : null;
                    pageView.showMediaItems(info, v);
                }
            }
        }

        public synchronized void hideMediaItem(final MediaItem item) {
            for (int index : visiblePages) {
                TurningPageView pageView = getPageView(index);
                if (pageView != null) {
                    pageView.hideMediaItem(item);
                }
            }
        }

        public void sendPageEvent(int pageIndex, int event) {
            TurningPageView pageView = getPageView(pageIndex);
            if (pageView != null) {
                pageView.onPageEvent(event, pageIndex);
            }
        }

        public void setPageActive(int pageIndex, boolean active) {
            TurningPageView pageView = getPageView(pageIndex);
            if (pageView != null) {
                pageView.setActive(active);
            }
        }

        public void updateMediaItem(final MediaItem mediaItem, final boolean needShowBtn, final LinkInfo linkInfo) {
            if (mediaItem != null) {
                TurningPageView pageView = getPageView(mediaItem.sequence);
                if (pageView != null) {
                    pageView.updateMediaItem(mediaItem, needShowBtn, linkInfo);
                }
            }
        }

        public void hidePage(int pageIndex) {
            TurningPageView pageView = getPageView(pageIndex);
            if (pageView != null) {
                pageView.hide();
            }
        }

        public void clearPage(int pageIndex) {
            TurningPageView pageView = getPageView(pageIndex);
            if (pageView != null) {
                pageView.clear();
            }
        }

        /**
         * Removing the page from the active set can change the current page, so it is recomputed
         * before the media check. If the callback's media item belongs to the current page, its
         * listener is rebound to this page's view. The view is released only after that rebinding.
         */
        public synchronized void detachPage(TurningPageView pageView) {
            activePages.remove(pageView.pageIndex);
            updateCurrentPage();

            if (turningListener != null) {
                MediaItem mediaItem = turningListener.getMediaController();
                if (mediaItem != null && mediaItem.sequence == viewerContext.currentPage) {
                    LinkViewBase linkView = pageView.findMediaView(mediaItem);
                    if (linkView != null) {
                        turningListener.setMediaListener(linkView);
                    }
                }
            }
            pageView.release();
        }

        public synchronized void releasePage(int pageIndex) {
            TurningPageView pageView = getPageView(pageIndex);
            if (pageView != null) {
                pageView.recycle();
            }
        }

        public synchronized void releaseVisiblePages() {
            for (int page : visiblePages) {
                TurningPageView pageView = getPageView(page);
                if (pageView != null) {
                    pageView.release();
                }
            }
        }
    }

    /**
     * Only double tap, tap, long press, page touch and fling have effects; the other gesture
     * callbacks are ignored.
     */
    public class GestureListener implements ViewerBookGestureDetectorView.GestureCallback {

        @Override
        public void onGestureStart() {
        }

        @Override
        public void onGestureEnd() {
        }

        @Override
        public void onDoubleTap() {
            if (turningListener != null) {
                turningListener.onHideMenu();
            }
        }

        @Override
        public void onScaleStart() {
        }

        @Override
        public void onScaleEnd() {
        }

        @Override
        public void onTap(float x, float y) {
            if (turningListener != null) {
                turningListener.onTap();
            }
        }

        @Override
        public boolean onPageTouch(float x, float y) {
            // Returns true only when an active page consumed the touch; without a manager the
            // touch is reported as not handled.
            return pageManager != null && pageManager.dispatchTouch(x, y);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (turningListener != null) {
                turningListener.onReset();
            }
        }

        @Override
        public void onScroll(float x, float y) {
        }

        @Override
        public void onDrag(float x, float y) {
        }

        @Override
        public void onDragEnd(float x, float y) {
        }

        @Override
        public void onScale(float x, float y, float boxLeft) {
        }

        @Override
        public boolean onPageFling(float x, float y) {
            return pageManager != null && pageManager.dispatchFling(x, y);
        }
    }

    /**
     * Turns RecyclerView scroll callbacks into a net direction and a page refresh: DOWN means the
     * accumulated dy is positive, UP negative, NORMAL zero.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        /**
         * totalDy 累计的纵向滚动距离，用来判断滚动方向
         */
        public int totalDy;
        //页面滚动状态
        public static final int SCROLL_DIRECTION_NORMAL = 0;
        public static final int SCROLL_DIRECTION_UP = 1;
        public static final int SCROLL_DIRECTION_DOWN = 2;
        private int scrollDirection;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // totalDy adds up since the last drag began, so a drag of +120 followed by a fling of
            // -50 still gives DOWN at +70.
            totalDy += dy;
            if (totalDy > 0) {
                scrollDirection = SCROLL_DIRECTION_DOWN;
            } else if (totalDy < 0) {
                scrollDirection = SCROLL_DIRECTION_UP;
            } else {
                scrollDirection = SCROLL_DIRECTION_NORMAL;
            }

            // A callback with dy of 0 carries no movement, so the current page is recomputed
            // straight away with the downward rule.
            if (dy == 0 && pageManager != null)
                pageManager.refreshLayout(SCROLL_DIRECTION_DOWN);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (pageManager != null) {
                        // When scrolling stops, the page is chosen using the direction accumulated
                        // over the drag and any fling after it.
                        pageManager.refreshLayout(scrollDirection);
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // Only the start of a drag resets the total; settling keeps adding to it.
                    totalDy = 0;
                    break;
                default:
                    break;
            }
        }
    }
}
