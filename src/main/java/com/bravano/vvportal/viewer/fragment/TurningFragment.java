/*
 * Runs a book reader in which a ViewPager flips through spreads of one or two PDF pages, with a
 * child ZoomFragment layered on top for zooming one page. Gestures arrive through GestureListener
 * and go either to the zoom fragment or to the page views. Zoom callbacks come back through
 * ZoomListener to scale or pan those page views. PageManager holds the live page views keyed by
 * page number, and media, mark, flag and zoom calls reach pages through it. All methods share the
 * PdfViewState taken from the host BookActivity, whose columnCount is the page that per-page calls
 * are keyed on. onAttachContext must run before onCreateView, and onCreateView before any
 * navigation, because they set the activity, the pager and the zoom fragment.
 */
package com.bravano.vvportal.viewer.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.helper.PdfLayoutChooser;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.statistic.StatisticRecorder;
import com.bravano.vvportal.viewer.callback.ViewerControlCallback;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.pdf.state.BooleanFlag;
import com.bravano.vvportal.viewer.pdf.turning.FlipPageTransformer;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookGestureDetectorView;
import com.bravano.vvportal.viewer.pdf.turning.ViewerBookPager;
import com.bravano.vvportal.viewer.pdf.turning.TurningPagerAdapter;
import com.bravano.vvportal.viewer.pdf.turning.ZoomFragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 翻页式阅读
 */
public class TurningFragment extends BaseFragment implements ViewPager.OnPageChangeListener, FlipPageTransformer.FlipListener {

    /**
     * Delay before the follow-up work of a page change runs. Each new change cancels the pending
     * one, so after several quick turns only the last one resumes media and updates marks.
     */
    private static final long PAGE_SWITCH_DELAY_MS = 500L;
    /**
     * How long keepScreenOn mode 1 holds the screen-on window flag before clearing it: 240000 ms
     * is four minutes.
     */
    private static final long SCREEN_ON_HOLD_MS = 240000L;
    /**
     * Tag under which the zoom fragment is registered in the child FragmentManager, letting
     * ensureZoomFragment find an existing instance instead of adding a second one.
     */
    private static final String ZOOM_TAG = "tag_frag_viewer_zoom";

    /**
     * Operations the fragment and PageManager need from each page view registered through putPage.
     * Callers reach a page only through this interface, after looking it up by page number.
     */
    public interface PageView {
        void zoomPage(float scale, float x, float y);
        void panView(float x, float y);
        void releaseMedia();
        boolean dispatchTap(float x, float y);
        LinkViewBase findPageMedia(MediaItem item);
        void showPage();
        void clearPage();
        void refreshPage();
        boolean dispatchPress(float x, float y);
        void setPageFlagState(int offset, boolean lock);
        void onPageTouch(int currentLength, int direction);
        void pauseMedia();
        void stopMedia();
        void hideAll();
        void handlePageEvent(int event, int data);
        void pauseAll();
        void restartMedia();
        void resumeMedia();
        void setFlag(boolean b);
        void showMedia(MediaItemInfo mainInfo, MediaItemInfo pairInfo, LinkViewBase target);
        void suspendMedia();
        void sendMedia(MediaItem item, boolean b, LinkInfo send);
        RelativeLayout getLayout();
        void hideMedia(MediaItem item);
    }

    /**
     * Taken from DisplayUtils.isLandscape() when the view is created. Together with isSinglePage
     * being false it makes each spread two pages, so page steps, cache windows and mark lists work
     * in pairs.
     */
    public boolean isTablet;
    /**
     * Copied from bookState.isCropMode at view creation and not changed afterwards. It is distinct
     * from bookState.isSinglePage, which the zoom methods toggle at runtime.
     */
    public boolean isSinglePage;

    /**
     * Handler created in onCreate. It carries the deferred first scroll, the delayed page-switch
     * work and the screen-on reset, and onDestroy drops everything still queued on it.
     */
    private Handler handler;
    private ViewerBookPager viewPager;
    private View pageShadow;
    private FragmentManager fragmentManager;
    private BookActivity activity;
    private int screenWidth;
    /**
     * Shared reading state from the activity. columnCount and rowCount hold the pages of the
     * current spread. bookState.isSinglePage is the zoom-mode flag: set by onZoomStart or
     * adjustZoomState and cleared by onZoomEnd.
     */
    private PdfViewState bookState;
    /**
     * These insets and the shadow height are copied from bookState in initViewer. updateShadow
     * turns them into the shadow's margins and its horizontal offset.
     */
    private float leftInset;
    private float verticalInset;
    private float rightInset;
    private float shadowHeight;
    private float shadowWidth;
    private float shadowOffset;
    /**
     * Latest pending page-switch task, kept so refreshPages can cancel it before posting a new
     * one.
     */
    private Runnable pageSwitchRunnable;
    private ViewerControlCallback viewerCallback;
    public GestureListener gestureListener;
    /**
     * Created or recovered by ensureZoomFragment during onCreateView. Methods that use it without
     * a null check, such as refreshZoom and attachZoomLayer, depend on that having happened.
     */
    private ZoomFragment zoomFragment;
    private ZoomListener zoomListener;
    /**
     * Pending task that clears the screen-on flag, kept so a later keepScreenOn call can cancel
     * the old timer.
     */
    private Runnable keepScreenOnReset;
    /**
     * Created in onCreate, so it exists before any view or gesture callback runs. onDestroy
     * empties it rather than nulling it.
     */
    public PageManager pageManager;

    /**
     * Hides the zoom fragment and lets it release its zoom. refreshZoom then resets the zoom and
     * asks the current page view to refresh.
     */
    private void hideZoom() {
        fragmentManager.beginTransaction().hide(zoomFragment).commit();
        zoomFragment.releaseZoom();
        refreshZoom();
    }

    /**
     * Besides showing the zoom fragment, hands it the current page's layout through attachLayer.
     */
    private void showZoom() {
        fragmentManager.beginTransaction().show(zoomFragment).commit();
        attachZoomLayer();
    }

    /**
     * Reuses the zoom fragment when it is already held, or when the child FragmentManager still
     * has one under ZOOM_TAG. Only otherwise is a new one added into the zoom container.
     */
    private void ensureZoomFragment() {
        if (zoomFragment != null)
            return;

        zoomFragment = (ZoomFragment) fragmentManager.findFragmentByTag(ZOOM_TAG);
        if (zoomFragment == null) {
            zoomFragment = ZoomFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.rl_viewer_page_zoom, zoomFragment, ZOOM_TAG);
            transaction.commit();
        }
    }

    /**
     * Receives gestures from ViewerBookGestureDetectorView and routes them. Taps and presses go to
     * the current page view or the zoom fragment, flings, scrolls and scaling go to the zoom
     * fragment, and page swipes go to previousPage and nextPage. Obtain it through
     * getGestureListener, which creates one lazily.
     */
    public class GestureListener implements ViewerBookGestureDetectorView.GestureCallback {

        GestureListener() {
        }

        @Override
        public boolean onTapUp(float x, float y) {
            if (pageManager == null)
                return false;

            // Presses go to the page view registered under the current spread's first page.
            // Returns false when pageManager is null or no such view is registered.
            return pageManager.dispatchPagePress(bookState.columnCount, x, y);
        }

        /**
         * Long press asks the callback to hide the menu; a single tap asks it to reset. Both are
         * skipped when no callback is set.
         */
        @Override
        public void onLongPress() {
            if (viewerCallback != null)
                viewerCallback.onHideMenu();
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            if (viewerCallback != null)
                viewerCallback.onReset();
        }

        @Override
        public void onScrollEnd(float distanceX, float distanceY) {
            if (zoomFragment != null) zoomFragment.onScrollEnd(distanceX, distanceY);
        }

        @Override
        public void onFlingScroll(float focusX, float focusY) {
            // A fling first switches into zoom mode, which does nothing if already zoomed, so the
            // zoom fragment is shown before it receives the fling.
            onZoomStart();
            if (zoomFragment != null) zoomFragment.onFlingScroll(focusX, focusY);
        }

        @Override
        public void onFlingStart(float focusX, float focusY) {
            onZoomStart();
            if (zoomFragment != null) zoomFragment.onFlingStart(focusX, focusY);
        }

        @Override
        public void onFlingEnd() {
            if (zoomFragment != null)
                zoomFragment.finishFling();
        }

        @Override
        public void onPreviousPage() {
            previousPage();
        }

        @Override
        public void onNextPage() {
            nextPage();
        }

        /**
         * Scrolling moves the zoom fragment and also tells the callback that the page changed.
         */
        @Override
        public void onScrollPage(float distanceX, float distanceY) {
            if (zoomFragment != null) zoomFragment.onScroll(distanceX, distanceY);
            if (viewerCallback != null) viewerCallback.onPageChange();
        }

        @Override
        public void onZoomScale(float scale, float focusX, float focusY) {
            if (zoomFragment != null) zoomFragment.onZoom(scale, focusX, focusY);
        }

        /**
         * While zoomed the tap belongs to the zoom fragment; otherwise it goes to the current page
         * view. Returns false when the chosen receiver is missing.
         */
        @Override
        public boolean onTapDown(float x, float y) {
            if (bookState.isSinglePage) {
                if (zoomFragment != null) return zoomFragment.onTapDown(x, y);
            } else {
                if (pageManager != null) return pageManager.dispatchPageTap(bookState.columnCount, x, y);
            }

            return false;
        }

        @Override
        public void onTouchEnd() {
            if (zoomFragment != null)
                zoomFragment.finishTouch();
        }

    }

    /**
     * Bridges zoom fragment callbacks back to the fragment. Scaling applies to every cached page
     * view, panning only to the current one, and onZoomEnd leaves zoom mode and re-enables the
     * pager.
     */
    class ZoomListener implements ZoomFragment.ZoomCallback {

        @Override
        public void onZoom(float scale, float focusX, float focusY) {
            zoomPage(scale, focusX, focusY);
        }

        @Override
        public void onZoomEnd() {
            TurningFragment.this.onZoomEnd();
        }

        @Override
        public void onPageEvent(int pageNumber, int pageEventType, int eventData) {
            sendToPage(pageNumber, pageEventType, eventData);
        }

        @Override
        public void onPan(float xDiff, float yDiff) {
            panPage(xDiff, yDiff);
        }

        @Override
        public void onPageChanged(int targetPage) {
            // A page change reported by the zoom fragment jumps without smooth scrolling.
            jumpToPage(targetPage);
        }
    }

    private void sendToPage(int pageNumber, int pageEventType, int eventData) {
        if (pageManager != null)
            pageManager.sendPageEvent(pageNumber, pageEventType, eventData);
    }

    /**
     * Asks the view of currentPage to show pageNumber's mark state. Nothing happens if that page
     * has no registered view.
     */
    private void setPageFlag(int currentPage, int pageNumber, boolean lock) {
        if (pageManager != null)
            pageManager.sendPageFlag(currentPage, pageNumber, lock);
    }

    private void bindViews(View rootView) {
        viewPager = (ViewerBookPager) rootView.findViewById(R.id.vp_viewer_book);
        pageShadow = rootView.findViewById(R.id.iv_page_shadow);
    }

    /**
     * ViewPager only reports onPageSelected when the item actually changes. So when smoothScroll
     * is set and the target is spread 0 (the pager's starting item) or the current spread,
     * turnToPage is called here directly to run the refresh. Non-smooth jumps rely on the
     * selection callback alone.
     */
    private void setCurrentPage(boolean smoothScroll, int targetSpread, int currentSpread) {
        viewPager.setCurrentItem(targetSpread);

        if (smoothScroll) {
            // 第一次初始化  或者  跳页页码和滑动的页码一样时 需要手动触发
            if (targetSpread == 0 || currentSpread == targetSpread)
                turnToPage(targetSpread, false);
        }
    }

    /**
     * Tells whether the spread about to be shown differs from the one pageScale points to; in
     * two-page mode a match with either page counts as unchanged. Example: pageScale 4 with pages
     * {4, 5} gives false, and with {6, 7} gives true.
     */
    private boolean isSpreadChanged(int[] spreadPages) {
        if (isTablet && !isSinglePage) {
            if (bookState.pageScale == spreadPages[0]) {
                return false;
            }
            if (bookState.pageScale == spreadPages[1]) {
                return false;
            }
            return true;
        } else {
            if (bookState.pageScale == spreadPages[0]) {
                return false;
            }
            return true;
        }
    }

    public static TurningFragment newInstance() {
        return new TurningFragment();
    }

    /**
     * Order matters. Activity state and display flags are read first because computeInitialPage
     * and the layout helpers use them. Views are bound before initViewer because prepareZoom
     * touches the pager and updateShadow the shadow view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewer_fragment_turning_left_right, container, false);

        // 数据
        bookState = activity.pdfViewState;
        screenWidth = DisplayUtils.getDisplayMetrics2().widthPixels;
        isTablet = DisplayUtils.isLandscape();
        isSinglePage = bookState.isCropMode;

        // 计算初始页码
        int initialSpreadIndex = computeInitialPage();

        // view
        bindViews(rootView);

        // viewer
        initViewer(initialSpreadIndex);

        return rootView;
    }

    // page 数据
    private void turnToPage(int spreadIndex, boolean smoothScroll) {
        // With smoothScroll true (the onPageSelected path) and the activity's skipFlip set, the
        // refresh is skipped. With smoothScroll false, as from setCurrentPage, the refresh always
        // runs. The flag is cleared either way, so it suppresses at most one turn.
        if (!activity.skipFlip || !smoothScroll) {
            refreshPages(spreadIndex);
            if (bookState.isSinglePage) {
                attachZoomLayer();
            }
        }
        activity.skipFlip = false;
    }

    // viewer
    private void initViewer(int initialSpreadIndex) {
        // prepareZoom runs before setupAdapter so the zoom fragment exists before the posted
        // initial scroll can reach refreshZoom or attachZoomLayer. The shadow starts transparent
        // until a flip makes transformPage show it.
        prepareZoom();
        setupAdapter(initialSpreadIndex);
        pageShadow.setAlpha(0);
        leftInset = bookState.viewA;
        verticalInset = bookState.viewB;
        rightInset = bookState.viewC;
        shadowHeight = bookState.viewD;
        updateShadow();
    }

    private void setupAdapter(final int initialSpreadIndex) {
        TurningPagerAdapter adapter = new TurningPagerAdapter(fragmentManager);
        // The item count is one more than the spread index getSpreadIndex returns when given
        // bookState.viewWidth as the page.
        adapter.setPageCount(PageLayout.getSpreadIndex(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, bookState.viewWidth) + 1);
        viewPager.setBookState(bookState);
        viewPager.setAdapter(adapter);
        FlipPageTransformer pageTransformer = new FlipPageTransformer();
        pageTransformer.setFlipListener(this);
        viewPager.setPageTransformer(true, pageTransformer);
        // Keeps two spreads on each side of the current one attached to the pager.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        // The initial scroll is posted so it runs after onCreateView has returned and the pager
        // has its adapter. It goes through the smooth path of goToPage, so spread 0 or an
        // unchanged spread still triggers a refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                scrollToPage(initialSpreadIndex);
            }
        });
    }

    private void refreshPages(int targetPage) {
        int[] spreadPages = PageLayout.getSpreadPagePair(isTablet, isSinglePage, bookState.flipRight, targetPage);
        // Must be computed before pageScale is overwritten below, since it compares the new pages
        // against the previous value.
        final boolean isChange = isSpreadChanged(spreadPages);
        bookState.columnCount = spreadPages[0];
        bookState.rowCount = spreadPages[1];
        // pageScale takes the first page unless that is 0 or less, in which case it takes the
        // second: pages {0, 1} give pageScale 1.
        bookState.pageScale = bookState.columnCount > 0 ? bookState.columnCount : bookState.rowCount;
        StatisticRecorder.recordPageView(bookState.bookId, bookState.bookInfo.ownerId, bookState.columnCount, bookState.startTime, bookState.bookInfo.viewMode);
        if (viewerCallback != null) {
            viewerCallback.onShowMenu();
            viewerCallback.onMediaStop();
            // Highlighted pages are the current spread's pages that PageLayout reports as
            // available. Outside two-page mode only columnCount is checked.
            HashSet<Integer> highlightCache = new HashSet<>();
            if (isTablet && !isSinglePage) {
                if (PageLayout.isPageAvailable(bookState.bookId, bookState.columnCount, bookState.fitWidth, bookState.viewWidth)) {
                    highlightCache.add(bookState.columnCount);
                }
                if (PageLayout.isPageAvailable(bookState.bookId, bookState.rowCount, bookState.fitWidth, bookState.viewWidth)) {
                    highlightCache.add(bookState.rowCount);
                }
            } else {
                if (PageLayout.isPageAvailable(bookState.bookId, bookState.columnCount, bookState.fitWidth, bookState.viewWidth)) {
                    highlightCache.add(bookState.columnCount);
                }
            }
            viewerCallback.setHighlightedPages(highlightCache);
        }
        // Cancels the previous task and posts a new one 500 ms later. After quick successive
        // turns, only the last spread resumes page media, updates its mark state, re-targets the
        // zoom fragment and refreshes mark highlights.
        if (pageSwitchRunnable != null) handler.removeCallbacks(pageSwitchRunnable);
        pageSwitchRunnable = new Runnable() {
            @Override
            public void run() {
                if (pageManager != null) pageManager.resumePageMedia(bookState.columnCount);
                updateMarkState();
                notifyZoomPage();
                refreshPageMarks(bookState, isChange);
            }
        };
        handler.postDelayed(pageSwitchRunnable, PAGE_SWITCH_DELAY_MS);
    }

    /**
     * Flips the bookmark for pageNumber. Removal clears the page view's flag, calls
     * setLocked(false), drops the page from pageList and deletes the stored bookmark (statistics
     * action 1). Adding does the reverse (action 2). Invalid targets are ignored and nothing is
     * recorded.
     */
    private void toggleMark(int pageNumber) {
        if (!PageLayout.isValidPageTarget(bookState.viewWidth, pageNumber, bookState.fitWidth))
            return;
        int actionType;
        if (bookState.pageList.contains(pageNumber)) {
            setPageFlag(bookState.columnCount, pageNumber, false);
            if (viewerCallback != null) {
                viewerCallback.setLocked(false);
            }
            bookState.pageList.remove(Integer.valueOf(pageNumber));
            BookLauncher.getInstance().deletePageBookmark(pageNumber, bookState.bookId, bookState.userId);
            actionType = 1;
        } else {
            setPageFlag(bookState.columnCount, pageNumber, true);
            if (viewerCallback != null) {
                viewerCallback.setLocked(true);
            }
            bookState.pageList.add(pageNumber);
            BookLauncher.getInstance().addPageBookmark(pageNumber, bookState.bookId, bookState.userId);
            actionType = 2;
        }
        StatisticRecorder.recordPageMark(bookState.bookId, bookState.bookInfo.ownerId, pageNumber, bookState.startTime, actionType);
    }

    /**
     * Returns whether pageNumber is bookmarked and, as a side effect, pushes the result to the
     * current page view's flag. Invalid targets count as unmarked.
     */
    private boolean isMarked(int pageNumber) {
        boolean found = false;
        if (PageLayout.isValidPageTarget(bookState.viewWidth, pageNumber, bookState.fitWidth)) {
            if (bookState.pageList.contains(pageNumber)) {
                found = true;
            }
        }
        setPageFlag(bookState.columnCount, pageNumber, found);
        return found;
    }

    /**
     * Derives the opening spread from pageScale and pageCount, stores its pages in columnCount and
     * rowCount, and sets the base matrix from the page fit rectangles. The returned first page is
     * later handed to scrollToPage, which converts it to a spread index.
     */
    private int computeInitialPage() {
        int[] spreadPages = PageLayout.getSpreadPagesFromTarget(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, bookState.pageScale, bookState.pageCount);
        bookState.columnCount = spreadPages[0];
        bookState.rowCount = spreadPages[1];
        float[] pageRect = PageLayout.computePageFitRects(bookState.pageWidth, bookState.pageHeight);
        bookState.applyBaseMatrix(pageRect);
        return spreadPages[0];
    }

    /**
     * adjustZoomState may switch bookState.isSinglePage on before the branch below reads it. A
     * view that opens zoomed therefore shows the zoom fragment and hides and disables the pager,
     * instead of hiding the zoom.
     */
    private void prepareZoom() {
        adjustZoomState();
        ensureZoomFragment();
        zoomListener = new ZoomListener();
        zoomFragment.setZoomCallback(zoomListener);

        if (bookState.isSinglePage) {
            showZoom();
            if (viewPager != null) {
                viewPager.setEnabled(false);
                viewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            hideZoom();
        }
    }

    /**
     * Opens in zoom mode only when zoom is allowed, the layout is a tablet single-page one and
     * touch is enabled. The factor is screenWidth / viewC clamped to 1..4: 1200 / 600 gives 2, and
     * 3000 / 500 is capped at 4. A factor above 1 turns zoom mode on and raises scale to at least
     * that factor.
     */
    private void adjustZoomState() {
        if (isZoomAllowed() && isTablet && isSinglePage && bookState.isTouchEnabled) {
            float zoomFactor = Math.min(Math.max(bookState.screenWidth / bookState.viewC, 1f), 4f);
            if (zoomFactor > 1f) {
                if (!bookState.isSinglePage)
                    bookState.isSinglePage = true;
                if (bookState.scale < zoomFactor)
                    bookState.scale = zoomFactor;
            }
        }
    }

    /**
     * Maps bookState.minZoom to a permission. 1 follows DisplayUtils.isPad(), 2 never allows, 3
     * allows unless the activity has zoom locked, 4 additionally requires bookState.isAnimating,
     * and any other value allows.
     */
    private boolean isZoomAllowed() {
        switch (bookState.minZoom) {
            case 1:
                return DisplayUtils.isPad();
            case 2:
                return false;
            case 3:
                return !activity.zoomLocked;
            case 4:
                return bookState.isAnimating && !activity.zoomLocked;
            default:
                return true;
        }
    }

    /**
     * Sizes the shadow to shadowHeight with verticalInset as top and bottom margin. shadowOffset
     * is the width between the insets, rounded up: a 1080-pixel screen with insets 40.5 and 40
     * gives 999.5, so 1000. transformPage uses it with shadowWidth to place the shadow.
     */
    private void updateShadow() {
        shadowWidth = getResources().getDimension(R.dimen.viewer_page_shadow_width);
        RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) pageShadow.getLayoutParams();
        shadowParams.height = (int) shadowHeight;
        shadowParams.topMargin = (int) verticalInset;
        shadowParams.bottomMargin = (int) verticalInset;
        shadowOffset = (float) Math.ceil(screenWidth - leftInset - rightInset);
    }

    /**
     * Enters zoom mode: shows the zoom fragment, points it at the current page, re-sends the mark
     * state, disables the pager and hides its shadow. Returns at once when already zoomed, so
     * repeated fling callbacks do this only once.
     */
    private void onZoomStart() {
        if (bookState.isSinglePage)
            return;
        bookState.isSinglePage = true;
        showZoom();
        notifyZoomPage();
        updateMarkState();
        if (viewPager != null) {
            viewPager.setEnabled(false);
            pageShadow.setAlpha(0);
        }
    }

    private void notifyZoomPage() {
        if (zoomFragment != null)
            zoomFragment.setPage(bookState.columnCount);
    }

    /**
     * Leaves zoom mode unconditionally and clears needsRefresh. Hides and resets the zoom
     * fragment, then re-enables and shows the pager that prepareZoom may have made invisible.
     */
    private void onZoomEnd() {
        bookState.isSinglePage = false;
        bookState.needsRefresh = false;
        hideZoom();
        updateMarkState();
        if (viewPager != null) {
            viewPager.setEnabled(true);
            viewPager.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Flip listener callback: hides the shadow that transformPage made visible and clears the
     * pending refresh flag.
     */
    @Override
    public void onTurnReset() {
        pageShadow.setAlpha(0);
        bookState.needsRefresh = false;
    }

    /**
     * Delegates to PageManager, which looks the view up by the first page of the spread holding
     * the item. Returns null without a manager or a match.
     */
    public LinkViewBase findMediaView(MediaItem money) {
        if (pageManager != null)
            return pageManager.getMediaView(money);
        return null;
    }

    public void panPage(float xDiff, float yDiff) {
        if (pageManager != null)
            pageManager.panPage(bookState.columnCount, xDiff, yDiff);
    }

    /**
     * Scales every cached page view, not only the current one.
     */
    public void zoomPage(float scale, float focusX, float focusY) {
        if (pageManager != null)
            pageManager.zoomAllPages(scale, focusX, focusY);
    }

    /**
     * Every pager selection, whether from a swipe or from setCurrentItem, refreshes the spread
     * through the smooth path, which the activity's skipFlip can suppress once.
     */
    @Override
    public void onPageSelected(int position) {
        turnToPage(position, true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageMoved(int position, int pageNumber) {
        if (pageManager != null)
            pageManager.setPageGesture(pageNumber, position);
    }

    /**
     * Main navigation entry. Ignores invalid targets and trims the page cache around pageNumber.
     * When the spread changes, it marks a refresh as pending, or while zoomed resets the zoom and
     * refreshes the page view. The pager move itself happens in setCurrentPage.
     */
    public void goToPage(int pageNumber, boolean smoothScroll) {
        if (!PageLayout.isSpreadTargetValid(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, pageNumber))
            return;
        if (pageManager != null) pageManager.updatePages(pageNumber);
        int targetSpread = PageLayout.getSpreadIndex(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, pageNumber);
        int currentSpread = viewPager.getCurrentItem();
        if (currentSpread != targetSpread) {
            if (!bookState.isSinglePage)
                bookState.needsRefresh = true;
            if (bookState.isSinglePage)
                refreshZoom();
        }
        setCurrentPage(smoothScroll, targetSpread, currentSpread);
    }


    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    /**
     * Flip listener callback during a turn: makes the shadow visible and offsets it by position +
     * shadowWidth - shadowOffset. With shadowOffset 1000 and shadowWidth 20, a position of 0 puts
     * it at -980.
     */
    @Override
    public void transformPage(View page, float position) {
        pageShadow.setAlpha(1f);
        pageShadow.setTranslationX(position + shadowWidth - shadowOffset);
    }

    public void setViewerCallback(ViewerControlCallback viewerCallback) {
        this.viewerCallback = viewerCallback;
    }

    /**
     * Builds two sets for setHighlights. availableMarks holds the current spread's pages that
     * PageLayout reports as available. pendingMarks holds the pages of the cached views; in
     * two-page mode it is expanded to both pages of each cached page's spread. pendingMarks is
     * then filtered by the same availability check. In single-page mode it stays empty unless the
     * current page is available.
     */
    public void refreshPageMarks(PdfViewState state, boolean refreshMenu) {
        HashSet<Integer> pendingMarks = new HashSet<>();
        ArrayList<Integer> availableMarks = new ArrayList<>();

        if (isTablet && !isSinglePage) {
            if (PageLayout.isPageAvailable(state.bookId, state.columnCount, state.fitWidth, state.viewWidth)) {
                availableMarks.add(state.columnCount);
            }
            if (PageLayout.isPageAvailable(state.bookId, state.rowCount, state.fitWidth, state.viewWidth)) {
                availableMarks.add(state.rowCount);
            }

            if (pageManager != null) {
                HashSet<Integer> pageNumbers = pageManager.getPageKeys();
                for (Integer pageNumber : pageNumbers) {
                    int[] spreadPages = PageLayout.getSpreadPages(isTablet, isSinglePage, state.flipRight, state.viewWidth, pageNumber);
                    if (spreadPages != null) {
                        if (spreadPages.length == 2) {
                            pendingMarks.add(spreadPages[0]);
                            pendingMarks.add(spreadPages[1]);
                        }
                    }
                }
            }
        } else {
            if (PageLayout.isPageAvailable(state.bookId, state.columnCount, state.fitWidth, state.viewWidth)) {
                availableMarks.add(state.columnCount);
                if (pageManager != null) {
                    // Uses the copy from getPageKeys, so the filtering below never iterates the
                    // live page map.
                    pendingMarks = pageManager.getPageKeys();
                }
            }
        }

        if (viewerCallback != null) {
            HashSet<Integer> filteredMarks = new HashSet<>();
            for (Integer pageNumber : pendingMarks) {
                if (PageLayout.isPageAvailable(state.bookId, pageNumber, state.fitWidth, state.viewWidth)) {
                    filteredMarks.add(pageNumber);
                }
            }
            viewerCallback.setHighlights(filteredMarks, availableMarks);
        }
    }

    public void sendMediaEvent(MediaItem item, boolean fromMenu, LinkInfo linkInfo) {
        if (pageManager != null) {
            pageManager.sendMedia(item, fromMenu, linkInfo);
        }
    }

    public void showMediaItems(HashMap<Integer, MediaItemInfo> mediaCache, HashSet<Integer> pageNumbers, LinkViewBase target) {
        if (pageManager != null)
            pageManager.showPageMedia(mediaCache, pageNumbers, target);
    }

    public void hideMediaItem(MediaItem item) {
        if (pageManager != null)
            pageManager.broadcastMedia(item);
    }

    /**
     * Lazily creates a single GestureListener and reuses it afterwards.
     */
    public GestureListener getGestureListener() {
        if (gestureListener == null)
            gestureListener = new GestureListener();
        return gestureListener;
    }

    /**
     * Mode 1 keeps the screen on for SCREEN_ON_HOLD_MS and then clears the flag; mode 2 keeps it
     * on with no timer. Both first cancel any pending clear, so a mode 2 call stops a running mode
     * 1 timer. Other values do nothing.
     */
    public void keepScreenOn(int screenControlMode) {

        switch (screenControlMode) {
            case 1: {
                if (keepScreenOnReset != null)
                    handler.removeCallbacks(keepScreenOnReset);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepScreenOnReset = new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };
                handler.postDelayed(keepScreenOnReset, SCREEN_ON_HOLD_MS);
                break;
            }
            case 2: {
                if (keepScreenOnReset != null)
                    handler.removeCallbacks(keepScreenOnReset);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rebuilds the adapter with a freshly computed spread count and tells the callback the layout
     * changed. It then returns to the current page through the smooth path, so the spread is
     * refreshed.
     */
    public void refreshPager() {
        if (viewPager == null)
            return;
        int pageCount = PageLayout.getSpreadIndex(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, bookState.viewWidth);
        TurningPagerAdapter adapter = new TurningPagerAdapter(fragmentManager);
        adapter.setPageCount(pageCount + 1);
        viewPager.setAdapter(adapter);
        if (viewerCallback != null) {
            viewerCallback.onLayoutChange();
        }
        scrollToPage(bookState.columnCount);
    }

    public void jumpToPage(int pageNumber) {
        goToPage(pageNumber, false);
    }

    public void pauseMedia() {
        if (pageManager != null) {
            pageManager.pauseAllPages();
        }
    }

    public void scrollToPage(int pageNumber) {
        goToPage(pageNumber, true);
    }

    /**
     * Dragging or settling sets the current page view's flag and posts BooleanFlag(true) on the
     * default EventBus; any other state clears both.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
            pageManager.setPageFlagAt(bookState.columnCount, true);
            EventBus.getDefault().post(new BooleanFlag(true));
        } else {
            pageManager.setPageFlagAt(bookState.columnCount, false);
            EventBus.getDefault().post(new BooleanFlag(false));
        }
    }

    /**
     * Steps by a whole spread: 2 pages in two-page mode, otherwise 1, so columnCount 6 goes to 4.
     * goToPage drops targets PageLayout rejects.
     */
    public void previousPage() {
        int delta = isTablet && !isSinglePage ? 2 : 1;
        jumpToPage(bookState.columnCount - delta);
    }

    public void stopMediaAt(int i) {
        if (pageManager != null)
            pageManager.pausePage(i);
    }

    public void nextPage() {
        int delta = isTablet && !isSinglePage ? 2 : 1;
        jumpToPage(bookState.columnCount + delta);
    }

    public void playMediaAt(int i) {
        if (pageManager != null)
            pageManager.resumePage(i);
    }

    /**
     * Needs zoomFragment, which prepareZoom creates during onCreateView.
     */
    public void refreshZoom() {
        zoomFragment.resetZoom();
        refreshCurrentPage();
    }

    public void resumeMediaAt(int i) {
        if (pageManager != null)
            pageManager.showPage(i);
    }

    /**
     * The page to toggle comes from PdfLayoutChooser.choosePageSize for the current crop mode and
     * state, not directly from columnCount.
     */
    public void toggleCurrentMark() {
        int pageNumber = PdfLayoutChooser.choosePageSize(bookState.isCropMode, bookState);
        toggleMark(pageNumber);
    }

    public void updateMarkState() {
        int pageNumber = PdfLayoutChooser.choosePageSize(bookState.isCropMode, bookState);
        boolean lock = isMarked(pageNumber);
        if (viewerCallback != null) viewerCallback.setLocked(lock);
    }

    /**
     * Moves forward only when PageLayout.canMovePages allows it, to the page getAdjacentPage
     * returns, and reports whether it moved.
     */
    public boolean tryAdvancePage() {
        boolean can = PageLayout.canMovePages(true, isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, bookState.columnCount);
        if (can) {
            int to = PageLayout.getAdjacentPage(true, isTablet, isSinglePage, bookState.columnCount);
            jumpToPage(to);
        }
        return can;
    }

    public void restartMedia() {
        if (pageManager != null)
            pageManager.restartAllPages();
    }

    public void releaseMedia() {
        if (pageManager != null) {
            pageManager.stopAllPages();
        }
    }

    public void releaseAllMedia() {
        if (pageManager != null) {
            pageManager.hideAllPages();
        }
    }

    public void suspendAllMedia() {
        if (pageManager != null) {
            pageManager.suspendAllPages();
        }
    }

    /**
     * Creates the child FragmentManager, the handler and the PageManager here, before
     * onCreateView, which uses all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getChildFragmentManager();
        handler = new Handler();
        pageManager = new PageManager();
    }

    /**
     * Drops the callback and the pager, cancels every task queued on the handler (including a
     * pending page switch and a screen-on reset), and empties the page map.
     */
    @Override
    public void onDestroy() {
        viewerCallback = null;
        viewPager = null;
        handler.removeCallbacksAndMessages(null);
        if (pageManager != null) {
            pageManager.clearPages();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    /**
     * Stores bookState as a Serializable under "KEY_BOOK_STATE".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("KEY_BOOK_STATE", bookState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The pager is visible only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        viewPager.setVisibility(View.INVISIBLE);
        super.onStop();

    }

    /**
     * Registry of live page views keyed by page number; spread lookups use the spread's first page
     * as the key. Per-page methods look up one key and do nothing when it is absent, while the
     * fan-out methods call every entry.
     */
    public class PageManager {

        private HashMap<Integer, PageView> pages = new HashMap<>();

        public RelativeLayout getPageLayout(int pageNumber) {
            PageView page = pages.get(pageNumber);
            return page != null ? page.getLayout() : null;
        }

        public void refreshPage(final int pageNumber) {
            PageView page = pages.get(pageNumber);
            if (page != null) page.refreshPage();
        }

        public void panPage(int pageNumber, float offsetX, float offsetY) {
            PageView page = pages.get(pageNumber);
            if (page != null) page.panView(offsetX, offsetY);
        }

        public void zoomAllPages(float scaleFactor, float focusX, float focusY) {
            for (Integer page : pages.keySet()) {
                PageView pageItem = pages.get(page);
                if (pageItem != null)
                    pageItem.zoomPage(scaleFactor, focusX, focusY);
            }
        }

        public boolean dispatchPageTap(int pageNumber, float x, float y) {
            PageView page = pages.get(pageNumber);
            if (page != null)
                return page.dispatchTap(x, y);
            return false;
        }

        /**
         * Calls stopMedia on every registered view.
         */
        public synchronized void hideAllPages() {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null)
                    pageView.stopMedia();
            }
        }

        /**
         * Calls hideAll on every registered view.
         */
        public synchronized void suspendAllPages() {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null)
                    pageView.hideAll();
            }
        }

        public void pauseAllPages() {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null)
                    pageView.pauseAll();
            }
        }

        public void sendPageEvent(int pageNumber, int pageEventType, int eventData) {
            PageView page = pages.get(pageNumber);
            if (page != null)
                page.handlePageEvent(pageEventType, eventData);
        }

        public void sendPageFlag(int pageNumber, int targetPage, boolean lock) {
            PageView page = pages.get(pageNumber);
            if (page != null)
                page.setPageFlagState(targetPage, lock);
        }

        /**
         * Maps the item's page to the first page of its spread, the key its view is stored under.
         * Returns null for a null item or when no view is registered.
         */
        public LinkViewBase getMediaView(MediaItem item) {
            if (item != null) {
                int pageNum = PageLayout.getSpreadPages(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, item.sequence)[0];
                PageView page = pages.get(pageNum);
                if (page != null)
                    return page.findPageMedia(item);
            }
            return null;
        }

        public void sendMedia(MediaItem item, boolean fromMenu, LinkInfo linkInfo) {
            if (item == null)
                return;
            int pageNum = PageLayout.getSpreadPages(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, item.sequence)[0];
            PageView page = pages.get(pageNum);
            if (page != null)
                page.sendMedia(item, fromMenu, linkInfo);
        }

        /**
         * Calls hideMedia(item) on every registered view.
         */
        public synchronized void broadcastMedia(MediaItem item) {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null) {
                    pageView.hideMedia(item);
                }
            }
        }

        /**
         * Looks the view up by the first page of the spread holding the second argument, then
         * passes both arguments to onPageTouch unchanged.
         */
        public void setPageGesture(int position, int pageNumber) {
            int pageNum = PageLayout.getSpreadPages(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, pageNumber)[0];
            PageView page = pages.get(pageNum);
            if (page != null)
                page.onPageTouch(position, pageNumber);
        }

        /**
         * Calls clearPage on that page's view.
         */
        public void resumePageMedia(final int pageNumber) {
            PageView page = pages.get(pageNumber);
            if (page != null) page.clearPage();
        }

        // 保留中心页前后相邻的页，释放其余页
        public synchronized void updatePages(int centerPage) {
            // Worked example: in two-page mode with center 6 it keeps 2, 4, 6, 8 and 10 where
            // PageLayout accepts them; in single-page mode it keeps 4 to 8. Keys to drop are
            // collected first and removed afterwards, because removing from a HashMap while
            // iterating its keys would throw ConcurrentModificationException.
            HashSet<Integer> keep = new HashSet<>();
            HashSet<Integer> remove = new HashSet<>();
            keep.add(centerPage);
            int limit;
            for (int i = 0; i < 2; i++) {
                limit = isTablet && !isSinglePage ? (i + 1) * 2 : i + 1;
                int forward = centerPage + limit;
                if (PageLayout.isSpreadTargetValid(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, forward)) {
                    keep.add(forward);
                }
                int backward = centerPage - limit;
                if (PageLayout.isSpreadTargetValid(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, backward)) {
                    keep.add(backward);
                }
            }

            for (Integer key : pages.keySet()) {
                if (!keep.contains(key)) {
                    remove.add(key);
                }
            }

            for (Integer key : remove) {
                removePage(key);
            }
        }

        public void showPage(int pageNumber) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null) {
                pageItem.showPage();
            }
        }

        /**
         * Sorts the page numbers and walks them in pairs, looking up each pair's view by its first
         * page. In spread mode the list is padded into left/right pairs: {5, 6, 7} with 5's spread
         * starting at 4 becomes 4, 5, 6, 7, and {4} with its spread starting at 4 becomes 4, 5.
         * Otherwise each page is paired with -1, whose map lookup gives null unless -1 is a key.
         * Empty input returns at once.
         */
        public void showPageMedia(HashMap<Integer, MediaItemInfo> mediaInfoMap, HashSet<Integer> pageSet, LinkViewBase target) {
            if (pageSet.isEmpty())
                return;
            ArrayList<Integer> pageList = new ArrayList<>();
            for (Integer pageNumber : pageSet) {
                pageList.add(pageNumber);
            }
            Collections.sort(pageList);
            ArrayList<Integer> resolvedPages;
            if (activity.spreadMode && !activity.forceSingle) {
                // 双页模式下把页码补齐成左右成对
                int firstPage = pageList.get(0);
                int spreadFirstPage = PageLayout.getSpreadPages(isTablet, isSinglePage, bookState.flipRight, bookState.viewWidth, firstPage)[0];
                if (firstPage != spreadFirstPage) {
                    pageList.add(0, firstPage - 1);
                }
                if (pageList.size() % 2 == 1) {
                    pageList.add(pageList.get(pageList.size() - 1) + 1);
                }
                resolvedPages = pageList;
            } else {
                resolvedPages = new ArrayList<>();
                for (int i = 0; i < pageList.size(); i++) {
                    resolvedPages.add(pageList.get(i));
                    resolvedPages.add(-1);
                }
            }

            int size = resolvedPages.size();
            int pageA;
            int pageB;
            for (int i = 0; i < size; i += 2) {
                pageA = resolvedPages.get(i);
                if ((i + 1) < size) {
                    pageB = resolvedPages.get(i + 1);
                } else {
                    pageB = -1;
                }
                PageView page = pages.get(pageA);
                if (page != null) {
                    LinkViewBase highlight = null;
                    if (target != null) {
                        final MediaItem linkItem = target.mediaItem;
                        if (linkItem != null) {
                            // The target link view goes only to the pair that contains its media
                            // item's page; every other pair gets null.
                            if (linkItem.sequence == pageA || linkItem.sequence == pageB) {
                                highlight = target;
                            }
                        }
                    }

                    page.showMedia(mediaInfoMap.get(pageA), mediaInfoMap.get(pageB), highlight);
                }
            }
        }

        public synchronized void setPageFlagAt(int pageNumber, boolean lock) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null) {
                pageItem.setFlag(lock);
            }
        }

        public boolean dispatchPagePress(int pageNumber, float x, float y) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null)
                return pageItem.dispatchPress(x, y);
            return false;
        }

        /**
         * Returns a copy, so callers can iterate or hold it while pages are added or removed.
         */
        public HashSet<Integer> getPageKeys() {
            HashSet<Integer> pageKeys = new HashSet<>();
            pageKeys.addAll(pages.keySet());
            return pageKeys;
        }

        public synchronized void putPage(int pageNumber, PageView pageView) {
            pages.put(pageNumber, pageView);

        }

        /**
         * If the viewer's current media item lies on the visible spread and this view holds its
         * link view, that link view is handed to setMediaListener before the view releases its
         * media and leaves the map. Unknown page numbers are ignored.
         */
        public synchronized void removePage(int pageNumber) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null) {
                if (viewerCallback != null) {
                    MediaItem controller = viewerCallback.getMediaController();
                    if (controller != null) {
                        LinkViewBase linkTarget = null;
                        if (isTablet && !isSinglePage) {
                            if (controller.sequence == bookState.columnCount ||
                                    controller.sequence == bookState.rowCount) {
                                linkTarget = pageItem.findPageMedia(controller);
                            }
                        } else {
                            if (controller.sequence == bookState.columnCount) {
                                linkTarget = pageItem.findPageMedia(controller);
                            }
                        }
                        if (linkTarget != null)
                            viewerCallback.setMediaListener(linkTarget);
                    }
                }
                pageItem.releaseMedia();
                pages.remove(pageNumber);
            }
        }

        /**
         * Calls pauseMedia on that page's view.
         */
        public void resumePage(int pageNumber) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null)
                pageItem.pauseMedia();
        }

        /**
         * Calls restartMedia on that page's view.
         */
        public void pausePage(int pageNumber) {
            PageView pageItem = pages.get(pageNumber);
            if (pageItem != null)
                pageItem.restartMedia();
        }

        /**
         * Calls resumeMedia on every registered view.
         */
        public void restartAllPages() {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null)
                    pageView.resumeMedia();
            }
        }

        /**
         * Calls suspendMedia on every registered view.
         */
        public synchronized void stopAllPages() {
            for (Integer key : pages.keySet()) {
                PageView pageView = pages.get(key);
                if (pageView != null)
                    pageView.suspendMedia();
            }
        }

        /**
         * Drops the references without calling releaseMedia on the views.
         */
        public void clearPages() {
            pages.clear();
        }
    }

    public void refreshCurrentPage() {
        if (pageManager != null)
            pageManager.refreshPage(bookState.columnCount);
    }

    /**
     * Passes the current page's registered layout to the zoom fragment, or null when none is
     * registered. Requires zoomFragment to exist.
     */
    public void attachZoomLayer() {
        RelativeLayout pageLayout = getCurrentLayout();
        zoomFragment.attachLayer(pageLayout);
    }

    public RelativeLayout getCurrentLayout() {
        return pageManager != null ? pageManager.getPageLayout(bookState.columnCount) : null;
    }

}
