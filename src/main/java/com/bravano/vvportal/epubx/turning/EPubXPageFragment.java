/*
 * Shows one chapter of the book in a WebView, as a row of screen-sized pages, or a column when the
 * view's page mode is 2, inside a pager of chapters. The activity's EpubView builds the chapter
 * HTML and the WebView loads it. When the load reports back, through onPageFinished or the script
 * bridge, the page count comes from the view or is measured by script. The pending target (an
 * anchor, the saved progress, or the first or last page) is then applied by scrolling the WebView.
 * Taps and flings step through pages and post TurnChapterEvent at either end. Bus events move,
 * recount, rebuild, pause or resume the page, and an extra end page shows only a label.
 */
package com.bravano.vvportal.epubx.turning;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.epub.EpubContract;
import com.bravano.vvportal.epubx.activity.EpubActivity2;
import com.bravano.vvportal.epubx.activity.model.ContentCallback;
import com.bravano.vvportal.epubx.activity.model.PagePosition;
import com.bravano.vvportal.epubx.event.BooleanState;
import com.bravano.vvportal.epubx.event.PageChangeEvent;
import com.bravano.vvportal.epubx.event.PageEvent;
import com.bravano.vvportal.epubx.event.PageFlag;
import com.bravano.vvportal.epubx.event.PageOffsetEvent;
import com.bravano.vvportal.epubx.event.PagingStateEvent;
import com.bravano.vvportal.epubx.event.ShowAltDataEvent;
import com.bravano.vvportal.epubx.event.StringValue;
import com.bravano.vvportal.epubx.event.TurnChapterEvent;
import com.bravano.vvportal.epubx.event.ViewerStyle;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EPubXPageFragment extends Fragment {

    /**
     * Read from the arguments; it supplies the current chapter, saved progress, search hit and
     * query, double-page mode, and the paths used for resources and links.
     */
    public EpubState epubState;

    @BindView(R.id.chapter_name1)
    public TextView mChapterNameView;
    @BindView(R.id.page_num_left1)
    public TextView mPageNumViewL;
    @BindView(R.id.page_num_right1)
    public TextView mPageNumViewR;
    @BindView(R.id.draw_webview1)
    public WebView mDrawView;
    @BindView(R.id.compute_webview1)
    public WebView mComputeView;
    @BindView(R.id.left_bookmark1)
    public ImageView mLeftBookmark;
    @BindView(R.id.show_webimage_imageview1)
    public ImageView mImageView;

    private Unbinder unbinder;

    // the last page of the chapter, as a target
    private static final int LAST_PAGE = -1;

    private EpubActivity2 reader;
    // the chapter this page shows (1-based; the pager item + 1) and whether it is the extra end page
    private int pageNo;
    private boolean endPage;
    // pages of the chapter (0 until counted) and the page shown (1-based; the right page of a spread)
    private int pageCount;
    private int pageIndex = 1;
    /**
     * True from the end of a load until the next loadChapter. Targets that arrive before then wait
     * in pendingPage or pendingAnchor for onChapterLoaded.
     */
    private boolean loaded;
    /**
     * The target applied after loading: a 1-based page, 0 for the saved progress, or LAST_PAGE.
     */
    private int pendingPage = 1;
    /**
     * The element id to show after the next load. Empty means none, and applyPendingTarget empties
     * it when it uses it.
     */
    private String pendingAnchor = "";
    /**
     * Created only for chapter pages; the end page never builds one.
     */
    private GestureDetector gestureDetector;

    /**
     * The arguments are read back in onCreate, with epubState travelling as a Serializable.
     */
    public static EPubXPageFragment newInstance(EpubState epubState, int pageNo, boolean endPage) {
        EPubXPageFragment fragment = new EPubXPageFragment();
        Bundle args = new Bundle();
        args.putSerializable("epubState", epubState);
        args.putInt("pageNo", pageNo);
        args.putBoolean("endPage", endPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_epubx_page, container, false);
        unbinder = ButterKnife.bind(this, fragmentView);
        // setupPage starts the first load before the fragment registers on the bus.
        setupPage();
        EventBus.getDefault().register(this);
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This throws ClassCastException unless the host is an EpubActivity2. onDetach clears
        // reader, and epubView() then returns null.
        reader = (EpubActivity2) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            epubState = (EpubState) args.getSerializable("epubState");
            pageNo = args.getInt("pageNo");
            endPage = args.getBoolean("endPage");
        }
    }

    @Override
    public void onDestroyView() {
        // The fragment unregisters first, so no event reaches views being torn down. The WebView
        // is destroyed before unbind, because unbind sets mDrawView to null.
        EventBus.getDefault().unregister(this);
        mDrawView.destroy();
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        reader = null;
    }

    /**
     * Returns null before attach and after detach, and each caller checks for null.
     */
    private EpubContract.EpubView epubView() {
        return reader != null ? reader.getEpubView() : null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void setupPage() {
        // Only mDrawView shows the chapter. The other views start hidden, and the picture overlay
        // hides again when tapped.
        mComputeView.setVisibility(View.GONE);
        mLeftBookmark.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mImageView.setOnClickListener(v -> mImageView.setVisibility(View.GONE));
        // The end page loads nothing and sets no listeners, and every handler below returns early
        // for it.
        if (endPage) {
            mDrawView.setVisibility(View.GONE);
            mChapterNameView.setText(R.string.epubx_end_page);
            return;
        }

        // A transparent background lets whatever lies behind the WebView show.
        mDrawView.setBackgroundColor(0);
        mDrawView.setVerticalScrollBarEnabled(false);
        mDrawView.setHorizontalScrollBarEnabled(false);
        mDrawView.getSettings().setJavaScriptEnabled(true);
        // The page's scripts reach PageBridge as the global object imagelistner.
        mDrawView.addJavascriptInterface(new PageBridge(), "imagelistner");
        mDrawView.setWebViewClient(new PageClient());

        gestureDetector = new GestureDetector(getActivity(), new PageGestures());
        mDrawView.setOnTouchListener((v, event) -> {
            // the chapter turns its own pages: the pager gets no drag from here
            v.getParent().requestDisallowInterceptTouchEvent(true);
            gestureDetector.onTouchEvent(event);
            // Only moves are consumed, so the WebView never scrolls by drag. Down, up and long
            // press still reach it, which keeps links and showImage working.
            return event.getActionMasked() == MotionEvent.ACTION_MOVE;
        });
        mDrawView.setOnLongClickListener(v -> showImage());

        EpubContract.EpubView view = epubView();
        if (view != null) {
            mChapterNameView.setText(view.getPagePath(pageNo));
        }
        // 0 asks applyPendingTarget for the saved progress. That happens only when this is the
        // chapter the reader was in and its progress is above 0; otherwise the chapter opens at
        // page 1.
        pendingPage = pageNo == epubState.pageNo && epubState.pageProgress > 0 ? 0 : 1;
        loadChapter();
    }

    // the settings the chapter is built with: those the pages are counted with (PageLayoutHelper)
    private ContentCallback buildSettings() {
        // Size and scale come from chapterIndex and chapterProgress, and h counts half-steps above
        // 14, so 13, 14 and 15 all give h 0 through integer division. For example, size 18 at
        // scale 1.0 gives h 2, line height 18 + 2 + 8 = 28 and paragraph gap 2 × 0.92 + 10 =
        // 11.84.
        int fontSize = epubState.chapterIndex;
        float fontScale = epubState.chapterProgress;
        ContentCallback settings = new ContentCallback(fontSize, fontScale, epubState.fontFamily,
                epubState.nightMode, 0.0F, 1);
        int h = (fontSize - 14) / 2;
        // Floats are compared exactly, so only scales of exactly 1.5, 2.0 and 2.5 pick their
        // branches; any other scale falls to the last one.
        if (fontScale == 1.5F) {
            settings.setLineHeight((float) (0.67 * h + 5.0) + fontSize);
            settings.setParagraphHeight((float) (h * 0.92 + 10.0));
        } else if (fontScale == 2.0F) {
            settings.setLineHeight((float) (1.33 * h + 11.0) + fontSize);
            settings.setParagraphHeight((float) (h * 0.92 + 10.0));
        } else if (fontScale == 2.5F) {
            settings.setLineHeight((float) (1.33 * h + 11.0) + fontSize);
            settings.setParagraphHeight((float) (h * 2.5 + 19.0));
        } else {
            settings.setLineHeight(fontSize + (h * 1.0F + 8.0F));
            settings.setParagraphHeight((float) (h * 0.92 + 10.0));
        }
        return settings;
    }

    // builds the chapter's page (with the search word marked when this chapter holds the chosen hit) and loads it
    private void loadChapter() {
        EpubContract.EpubView view = epubView();
        if (view == null || endPage) return;
        // loaded is cleared so onChapterLoaded runs once for this load. PageFlag true here and
        // false in onChapterLoaded mark the start and end of the load.
        loaded = false;
        EventBus.getDefault().post(new PageFlag(pageNo, true));
        String keyword = epubState.searchIndex == pageNo && epubState.searchQuery != null ? epubState.searchQuery : "";
        String html = view.getAnchorHtml(pageNo, epubState.doublePage, keyword, buildSettings());
        // With the chapter's local URL as base, relative resources resolve against it and arrive
        // at PageClient.shouldInterceptRequest.
        String baseUrl = view.getChapterLocalUrl(pageNo);
        mDrawView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    private void onChapterLoaded() {
        // This is reached from onPageFinished or from the bridge's loadFinished; both test loaded
        // first.
        loaded = true;
        EventBus.getDefault().post(new PageFlag(pageNo, false));
        EpubContract.EpubView view = epubView();
        // A positive count from the view takes precedence over measuring.
        int counted = view != null ? view.getPageOffset(pageNo) : 0;
        if (counted > 0) {
            pageCount = counted;
            applyPendingTarget();
        } else {
            // the pages were not counted yet: the page tells its width (or height when it scrolls)
            boolean scrolling = view != null && view.getPageCount() == 2;
            mDrawView.evaluateJavascript(scrolling ? "javascript:getPageHeight()" : "javascript:getPageWidth()", result -> {
                if (getActivity() == null || result == null || result.equals("null")) return;
                try {
                    // evaluateJavascript returns JSON, so a string arrives quoted and undefined
                    // arrives as null.
                    float size = Float.parseFloat(result.replace("\"", ""));
                    // View pixels divided by density give CSS pixels, the unit the script reports,
                    // and in spreads one page is half the width. For example, width 3100 over a
                    // 1000-wide screen gives 4 pages; in spreads the page width is 500, giving 7
                    // pages, raised to 8 to fill the last spread.
                    float screen = (scrolling ? mDrawView.getHeight() : mDrawView.getWidth())
                            / getResources().getDisplayMetrics().density;
                    if (!scrolling && epubState.doublePage) screen = screen / 2;
                    pageCount = screen > 0 ? Math.max(1, (int) Math.ceil(size / screen)) : 1;
                    if (epubState.doublePage && pageCount % 2 == 1) pageCount++;
                } catch (NumberFormatException e) {
                    pageCount = 1;
                }
                applyPendingTarget();
            });
            // Applies the target at once with the fallback count, so a page shows before the
            // measure returns. The callback then applies the target again with the measured count.
            applyPendingTarget();
        }
    }

    private int getPagesKnown() {
        // Before counting, 1 page is assumed, or 2 in spreads so that a full spread can show.
        return pageCount > 0 ? pageCount : (epubState.doublePage ? 2 : 1);
    }

    private void applyPendingTarget() {
        if (!pendingAnchor.isEmpty()) {
            String anchor = pendingAnchor;
            pendingAnchor = "";
            scrollToAnchor(anchor);
            return;
        }
        int target = pendingPage;
        if (target == 0) {
            // the saved position of the chapter being reopened
            target = Math.round((epubState.pageProgress * getPagesKnown() * 5.0F + 2.0F) / 5.0F);
        }
        showPage(target == LAST_PAGE ? getPagesKnown() : target);
    }

    // the page holding the anchor (an id in the chapter) or the first marked search hit
    private void scrollToAnchor(String anchor) {
        // Quotes in the id are escaped for the script string. Without a match, the first
        // .epubx_search element is used. The script returns that element's left edge in document
        // CSS pixels, or 0.
        String js = "javascript:(function(){var e=document.getElementById('" + anchor.replace("'", "\\'")
                + "')||document.querySelector('.epubx_search');return e?e.getBoundingClientRect().left+window.pageXOffset:0;})()";
        mDrawView.evaluateJavascript(js, result -> {
            if (getActivity() == null || result == null || result.equals("null")) return;
            try {
                float left = Float.parseFloat(result);
                float screen = mDrawView.getWidth() / getResources().getDisplayMetrics().density;
                // For example, a left edge of 2500 on a 1000-wide screen is screen index 2: page
                // 3, or in spreads page 6, the right page of the third spread.
                int screenIndex = screen > 0 ? (int) (left / screen) : 0;
                showPage(epubState.doublePage ? screenIndex * 2 + 2 : screenIndex + 1);
            } catch (NumberFormatException ignored) {
            }
        });
        // Page 1 shows while the script runs, and the callback then moves to the anchor's page.
        showPage(1);
    }

    // shows page (1-based; in spreads the right page of the spread holding it) and tells the reader
    private void showPage(int page) {
        int pages = getPagesKnown();
        // The page is clamped to 1 through the known pages, and in spreads an odd page moves to
        // the even right page. For example, with 6 pages, page 3 becomes 4, giving screen index 4
        // / 2 − 1 = 1.
        if (page < 1) page = 1;
        if (page > pages) page = pages;
        if (epubState.doublePage && page % 2 == 1) page++;
        pageIndex = page;
        int screenIndex = epubState.doublePage ? page / 2 - 1 : page - 1;
        EpubContract.EpubView view = epubView();
        // In page mode 2, screens stack one view height apart; otherwise they sit one view width
        // apart.
        if (view != null && view.getPageCount() == 2) {
            mDrawView.scrollTo(0, screenIndex * mDrawView.getHeight());
        } else {
            mDrawView.scrollTo(screenIndex * mDrawView.getWidth(), 0);
        }
        updatePageNumbers();
        // Only the chapter the reader is in posts its position, so other chapter pages stay
        // silent.
        if (epubState.pageNo == pageNo) {
            EventBus.getDefault().post(new PageEvent(pageNo, mChapterNameView.getText().toString(),
                    getBookPage(), pageIndex, getPagesKnown()));
        }
    }

    // the page's number in the whole book, once the book's pages are counted (0 before)
    private int getBookPage() {
        EpubContract.EpubView view = epubView();
        PagePosition chapter = view != null ? view.getChapterInfo(pageNo) : null;
        // For example, a chapter starting at book page 40 that shows pageIndex 3 is on book page
        // 42.
        return chapter != null ? chapter.getStartPage() + pageIndex - 1 : 0;
    }

    private void updatePageNumbers() {
        int pages = getPagesKnown();
        if (epubState.doublePage) {
            // In spreads the left number is one less, so pageIndex 4 of 6 reads 3/6 and 4/6.
            mPageNumViewL.setText((pageIndex - 1) + "/" + pages);
            mPageNumViewR.setText(pageIndex + "/" + pages);
            mPageNumViewR.setVisibility(View.VISIBLE);
        } else {
            mPageNumViewL.setText(pageIndex + "/" + pages);
            mPageNumViewR.setVisibility(View.GONE);
        }
    }

    public void nextPage() {
        int step = epubState.doublePage ? 2 : 1;
        // A step past the chapter's last page posts a TurnChapterEvent instead of scrolling.
        if (pageIndex + step <= getPagesKnown()) {
            showPage(pageIndex + step);
        } else {
            EventBus.getDefault().post(new TurnChapterEvent(pageNo, 1, 1));
        }
    }

    public void previousPage() {
        int step = epubState.doublePage ? 2 : 1;
        // The first page of chapter 1 does nothing. Elsewhere a type 2 TurnChapterEvent is posted,
        // and 2 is also the turn type that onPageChangeEvent sends to the last page.
        if (pageIndex - step >= 1) {
            showPage(pageIndex - step);
        } else if (pageNo > 1) {
            EventBus.getDefault().post(new TurnChapterEvent(pageNo, 2, 1));
        }
    }

    // a long press on a picture shows it decrypted over the page
    private boolean showImage() {
        WebView.HitTestResult hit = mDrawView.getHitTestResult();
        EpubContract.EpubView view = epubView();
        // Returns false, leaving the long press unhandled, unless it hit an image and the view
        // returns a bitmap for that image's URL.
        if (hit == null || view == null || hit.getType() != WebView.HitTestResult.IMAGE_TYPE) return false;
        Bitmap bitmap = view.loadImage(hit.getExtra());
        if (bitmap == null) return false;
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageChangeEvent(PageChangeEvent msg) {
        // Events for other chapters, and every event on the end page, are ignored.
        if (msg.getPageNo() != pageNo || endPage) return;
        if (msg.getAnchor() != null && !msg.getAnchor().isEmpty()) {
            // The anchor waits here until the rebuilt chapter finishes loading and onChapterLoaded
            // applies it.
            pendingAnchor = msg.getAnchor();
            // a search hit marks its word in the page: build it again
            loadChapter();
            return;
        }
        // A positive startPage takes precedence; otherwise turn type 2 targets the last page and
        // any other type targets page 1. Before loading ends, the target waits for
        // onChapterLoaded.
        pendingPage = msg.getStartPage() > 0 ? msg.getStartPage() : (msg.getTurnType() == 2 ? LAST_PAGE : 1);
        if (loaded) {
            applyPendingTarget();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageOffsetEvent(PageOffsetEvent msg) {
        EpubContract.EpubView view = epubView();
        if (endPage || view == null) return;
        // Every chapter page receives this event and rereads only its own count. Showing pageIndex
        // again clamps it to the new count and refreshes the numbers.
        int counted = view.getPageOffset(pageNo);
        if (counted > 0) {
            pageCount = counted;
        }
        if (loaded) {
            showPage(pageIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPagingStateEvent(PagingStateEvent msg) {
        if (endPage) return;
        // This reads as state 1, or state 3 for another chapter. State 1 pauses every page, state
        // 3 pauses all but the named chapter, which resumes, and any other state resumes all
        // pages.
        if (msg.getState() == 1 || msg.getState() == 3 && msg.getPage() != pageNo) {
            mDrawView.onPause();
        } else {
            mDrawView.onResume();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerStyle(ViewerStyle msg) {
        if (endPage) return;
        // colours, sizes, spacing and fonts change the page: build it again and keep the place in the chapter
        pendingPage = pageIndex;
        pageCount = 0;
        loadChapter();
    }

    private class PageClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            EpubContract.EpubView epubView = epubView();
            // Every request from the page goes through loadResource with the book's contentPath; a
            // null result lets the WebView load it the default way.
            WebResourceResponse response = epubView != null
                    ? epubView.loadResource(epubState.contentPath, request.getUrl().toString(), 1) : null;
            return response != null ? response : super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links are handed out as a StringValue event and consumed, so the page never
            // navigates away.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                EventBus.getDefault().post(new StringValue(url));
                return true;
            }
            return openBookLink(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Guarded by loaded, like the bridge's loadFinished, so the chapter is set up once per
            // load.
            if (getActivity() != null && !loaded) {
                onChapterLoaded();
            }
        }
    }

    // a link to another chapter of the book: turn there (to its anchor)
    private boolean openBookLink(String url) {
        EpubContract.EpubView view = epubView();
        // Book links contain fontPath and a slash, and what follows splits at '#'. For example,
        // the prefix then a/b.xhtml#n3 gives path a/b.xhtml and anchor n3.
        String prefix = epubState.fontPath + "/";
        // Returning false lets the WebView follow any link without the prefix itself.
        if (view == null || !url.contains(prefix)) return false;
        String path = url.substring(url.indexOf(prefix) + prefix.length());
        String anchor = "";
        int hash = path.indexOf('#');
        if (hash != -1) {
            anchor = path.substring(hash + 1);
            path = path.substring(0, hash);
        }
        // After applyStyle(path), getChapterCount() is used as the target chapter. Below 1 the
        // link is still consumed, but nothing turns.
        view.applyStyle(path);
        int chapter = view.getChapterCount();
        if (chapter < 1) return true;
        // Without an anchor this is mode 3 at page 0; with one it is mode 5 at the anchor.
        reader.goToPage(anchor.isEmpty() ? 3 : 5, anchor.isEmpty() ? new PagePosition(chapter, 0)
                : new PagePosition(chapter, anchor), false);
        return true;
    }

    private class PageGestures extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly horizontal flings turn, and a leftward fling, with negative velocity,
            // goes forward. A null first event turns nothing.
            if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) return false;
            if (velocityX < 0) {
                nextPage();
            } else {
                previousPage();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            WebView.HitTestResult hit = mDrawView.getHitTestResult();
            if (hit != null && hit.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                // a link or a picture: the page handles it
                return false;
            }
            // The width splits into thirds. For example, on a 900-wide view, x below 300 turns
            // back, x above 600 turns forward, and a tap between opens the menu.
            float third = mDrawView.getWidth() / 3f;
            if (e.getX() < third) {
                previousPage();
            } else if (e.getX() > 2 * third) {
                nextPage();
            } else if (reader != null) {
                reader.onMenuOpened();
            }
            // BooleanState(true) is posted only after a side tap, not after a menu tap.
            if (e.getX() < third || e.getX() > 2 * third) {
                EventBus.getDefault().post(new BooleanState(true));
            }
            return true;
        }
    }

    // what the page's scripts call
    private class PageBridge {

        @JavascriptInterface
        public void loadFinished(boolean isLoadSuccess) {
            // Bridge methods run off the main thread, so the load check is posted to the WebView's
            // thread.
            mDrawView.post(() -> {
                if (getActivity() != null && !loaded) onChapterLoaded();
            });
        }

        @JavascriptInterface
        public void showAlt(String alt, float left, float top, float right, float bottom, float scale) {
            // The alt text, its box and the scale go out unchanged as one event.
            EventBus.getDefault().post(new ShowAltDataEvent(alt, left, top, right, bottom, scale));
        }
    }
}
