/*
 * Shows one pager position of the EPUB reader, either a single page or a two-page spread, with
 * chapter headers, page-number footers, bookmark icons and an overlay over the trial page.
 * onCreateView reads the position argument, maps it through EpubPageMath to a left page index (the
 * right index is always left + 1) and binds the views. When the activity's viewer is active, it
 * then lays out the page area from the shared EpubState and starts a PageLoadTask. That task
 * renders bitmaps through the EpubPagerHolder singleton and refills the link and image hit lists
 * that onTap tests. The fragment registers itself in the activity's listener registry under its
 * position, and onDestroyView removes that entry and releases the bitmaps.
 */
package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qianhuaz.app.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity.ViewerPageListener;
import com.bravano.vvportal.viewer.epub.model.EpubMenuItem;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.util.EpubPageMath;
import com.bravano.vvportal.viewer.epub.state.EpubState;
import com.bravano.vvportal.viewer.epub.pagination.EpubPagerHolder;
import com.stsepub.ImageValue;
import com.stsepub.LinkValue;

import java.util.ArrayList;

public class EpubPageFragment extends BaseFragment implements View.OnTouchListener, ViewerPageListener, View.OnClickListener {
    /**
     * Pager position taken from the "position" argument; it is the key in the activity's listener
     * registry and is compared with the activity's current page.
     */
    private int position;
    private EpubState pageState;
    /**
     * Page indices are treated as 1-based: rendering and headers accept only 1..pageCount, so any
     * other index yields an empty page and header.
     */
    private int leftPageIndex;
    private int rightPageIndex;
    /**
     * Total page count taken once in initData; later bounds checks use this value, not a fresh
     * total.
     */
    private int pageCount;
    /**
     * Hit areas for the left page, cleared and refilled on the task's background thread; onTap
     * reads them only when pageLoadTask is null.
     */
    private ArrayList<LinkValue> leftLinks;
    private ArrayList<LinkValue> rightLinks;
    private ArrayList<ImageValue.EpubImage> leftImages;
    private ArrayList<ImageValue.EpubImage> rightImages;
    private float touchX;
    private float touchY;
    /**
     * Created in onCreate; onDestroy removes everything still pending on it.
     */
    private Handler handler;
    private RelativeLayout pageImageLayout;
    /**
     * Set in onAttachContext and nulled in onDetach; most methods dereference it, so they need the
     * fragment to be attached.
     */
    private EpubActivity activity;
    private ProgressBar leftProgressBar;
    private ProgressBar rightProgressBar;
    private ImageView leftImage;
    private ImageView rightImage;
    private RelativeLayout trialLayout;
    private TextView trialTitle;
    private TextView trialMessage;
    private Button trialConfirmButton;
    private TextView leftHeader;
    private TextView leftFooter;
    private TextView rightHeader;
    private TextView rightFooter;
    private ImageView leftBookmark;
    private ImageView rightBookmark;
    /**
     * Non-null while a load is in flight; onPostExecute resets it to null, which onTap uses as its
     * readiness signal.
     */
    private PageLoadTask pageLoadTask;

    /**
     * The position is stored in the argument bundle rather than a field, so the framework restores
     * it when it recreates the fragment.
     */
    public static EpubPageFragment newInstance(int position) {
        EpubPageFragment fragment  = new EpubPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_epub_page, container, false);
        // Order matters: pageState must be set before initData reads it, receiveData supplies the
        // position initData maps, and the views must be bound before showPageIfReady lays them
        // out.
        pageState = activity.epubState;
        receiveData();
        initData();
        bindViews(view);
        showPageIfReady();
        return view;
    }

    @Override
    public void onDestroy() {
        // Drops every pending callback and message, so nothing posted to this handler runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the register call in setupViews; it runs even if setupViews was skipped because
        // the viewer was inactive.
        activity.listenerRegistry.remove(position);
        leftLinks.clear();
        rightLinks.clear();
        leftImages.clear();
        rightImages.clear();
        // Cancels an unfinished load and hands both image views to FontSizeCalculator.recycle.
        releasePages();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    protected void onAttachContext(Context context) {
        // Casting the host to EpubActivity throws ClassCastException if the fragment is hosted by
        // any other activity.
        activity = (EpubActivity) getActivity();
    }

    private void receiveData() {
        Bundle bundle = getArguments();
        // Missing arguments fall back to position 0.
        if (bundle != null) {
            position = bundle.getInt("position");
        } else {
            position = 0;
        }
    }

    private void initData () {
        // First element is the left page of the spread shown at this pager position
        int[] indices = EpubPageMath.getVirtualPages(pageState.doublePage, pageState.pagingMode, position);
        leftPageIndex = indices[0];
        // Computed in single-page mode as well, where it is never rendered and only onSelect and
        // the trial checks compare against left + 1.
        rightPageIndex = leftPageIndex + 1;
        pageCount = EpubPagerHolder.getInstance().getTotalPages();

        // New lists are made on each view creation; the loader fills them and onDestroyView clears
        // them.
        leftLinks = new ArrayList<LinkValue>();
        rightLinks = new ArrayList<LinkValue>();
        leftImages = new ArrayList<ImageValue.EpubImage>();
        rightImages = new ArrayList<ImageValue.EpubImage>();
    }

    private void bindViews(View view) {
        pageImageLayout = (RelativeLayout) view.findViewById(R.id.rl_page_image);
        leftProgressBar = (ProgressBar) view.findViewById(R.id.pb_page_left);
        rightProgressBar = (ProgressBar) view.findViewById(R.id.pb_page_right);
        leftImage = (ImageView) view.findViewById(R.id.iv_page_image_left);
        rightImage = (ImageView) view.findViewById(R.id.iv_page_image_right);
        leftHeader = (TextView) view.findViewById(R.id.tv_page_header_left);
        leftFooter = (TextView) view.findViewById(R.id.tv_page_footer_left);
        rightHeader = (TextView) view.findViewById(R.id.tv_page_header_right);
        rightFooter = (TextView) view.findViewById(R.id.tv_page_footer_right);
        leftBookmark = (ImageView) view.findViewById(R.id.ic_left_bookmark);
        rightBookmark = (ImageView) view.findViewById(R.id.ic_right_bookmark);
        trialLayout = (RelativeLayout) view.findViewById(R.id.rl_trial_view);
        trialTitle = (TextView) view.findViewById(R.id.tv_trial_view_title);
        trialMessage = (TextView) view.findViewById(R.id.tv_trial_view_message);
        trialConfirmButton = (Button) view.findViewById(R.id.btn_trial_view_confirm);
    }

    /**
     * Backgrounds and sizes are applied before loadPages so the progress bars are visible while
     * the task runs; headers and footers do not depend on the bitmaps.
     */
    private void setupViews() {
        applyBackground();
        layoutPages();
        trialConfirmButton.setOnClickListener(this);
        activity.listenerRegistry.register(position, this);
        updateTrialView();
        loadPages();
        updateHeaders();
        updateFooters();
    }

    private void updateHeaders() {
        // In single-page mode only the left header is filled; the right header is left as
        // inflated.
        if (pageState.doublePage) {
            setChapterTitle(leftHeader, leftPageIndex);
            setChapterTitle(rightHeader, rightPageIndex);
        } else {
            setChapterTitle(leftHeader, leftPageIndex);
        }
    }

    private void updateFooters() {
        // Footers stay empty until the activity reports its precache is ready; onClear calls this
        // again to fill them later.
        if (activity.isPrecacheReady()) {
            if (pageState.doublePage) {
                setPageNumber(leftFooter, leftPageIndex);
                setPageNumber(rightFooter, rightPageIndex);
            } else {
                setPageNumber(leftFooter, leftPageIndex);
            }
        }
    }

    private void applyBackground() {
        // Night mode forces black whatever pageColor holds; pageColor must be a string
        // Color.parseColor accepts, otherwise it throws IllegalArgumentException.
        String color = pageState.nightMode ? "#000000" : pageState.pageColor;
        if (pageState.doublePage) {
            // The right image is coloured only in spread mode.
            rightImage.setBackgroundColor(Color.parseColor(color));
        }
        leftImage.setBackgroundColor(Color.parseColor(color));
        trialLayout.setBackgroundColor(Color.parseColor(color));
    }

    protected void layoutPages() {
        // The page area is placed at pageLeft/pageTop with size pageWidth x pageHeight, and the
        // child views are positioned relative to it.
        RelativeLayout.LayoutParams pageImageLayoutParams = (RelativeLayout.LayoutParams) pageImageLayout.getLayoutParams();
        pageImageLayoutParams.leftMargin = pageState.pageLeft;
        pageImageLayoutParams.topMargin = pageState.pageTop;
        pageImageLayoutParams.width = pageState.pageWidth;
        pageImageLayoutParams.height = pageState.pageHeight;
        if (pageState.doublePage) {
            // Each half of the spread gets pageWidth / 2; with pageWidth 1200 both halves are 600
            // wide and the right image starts at 600, and an odd width such as 1201 loses its last
            // pixel.
            int square = pageState.pageWidth / 2;
            RelativeLayout.LayoutParams leftImageLayoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            leftImageLayoutParams.leftMargin = 0;
            leftImageLayoutParams.topMargin = 0;
            leftImageLayoutParams.width = square;
            leftImageLayoutParams.height = pageState.pageHeight;

            if (rightImage != null) {
                RelativeLayout.LayoutParams rightImageLayoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
                rightImageLayoutParams.leftMargin = square;
                rightImageLayoutParams.topMargin = 0;
                rightImageLayoutParams.width = square;
                rightImageLayoutParams.height = pageState.pageHeight;
            }

            RelativeLayout.LayoutParams leftProgressBarLayoutParams = (RelativeLayout.LayoutParams) leftProgressBar.getLayoutParams();
            // Centers the bar in its half: a 100-wide bar in a 600 half gets leftMargin (600 -
            // 100) / 2 = 250, and the right bar gets 600 + 250 = 850.
            leftProgressBarLayoutParams.leftMargin = (square - leftProgressBarLayoutParams.width) / 2;
            leftProgressBarLayoutParams.topMargin = (pageState.pageHeight - leftProgressBarLayoutParams.height) / 2;
            showProgress(leftProgressBar);

            if (rightProgressBar != null) {
                RelativeLayout.LayoutParams rightProgressBarLayoutParams = (RelativeLayout.LayoutParams) rightProgressBar.getLayoutParams();
                rightProgressBarLayoutParams.leftMargin = square + (square - rightProgressBarLayoutParams.width) / 2;
                rightProgressBarLayoutParams.topMargin = (pageState.pageHeight - rightProgressBarLayoutParams.height) / 2;
                showProgress(rightProgressBar);
            }

            leftBookmark.setTranslationX(getResources().getDimension(R.dimen.epub_page_book_mark_left_right));

            if (rightBookmark != null) {
                // Mirrors the left bookmark's offset from the right edge of the whole spread.
                rightBookmark.setTranslationX(pageState.pageWidth - getResources().getDimension(R.dimen.epub_page_book_mark_left_right));
            }

            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) leftFooter.getLayoutParams();
            // Centers each footer in its half, using the page-number width dimension as the footer
            // width.
            lParams.leftMargin = (square - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2;
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) rightFooter.getLayoutParams();
            rParams.leftMargin = square + (square - (int) getResources().getDimension(R.dimen.epub_page_border_page_no_width)) / 2;
        } else {
            RelativeLayout.LayoutParams leftImageLayoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
            leftImageLayoutParams.leftMargin = 0;
            leftImageLayoutParams.topMargin = 0;
            leftImageLayoutParams.width = pageState.pageWidth;
            leftImageLayoutParams.height = pageState.pageHeight;

            RelativeLayout.LayoutParams progressBarLayoutParams = (RelativeLayout.LayoutParams) leftProgressBar.getLayoutParams();
            progressBarLayoutParams.leftMargin = (pageState.pageWidth - progressBarLayoutParams.width) / 2;
            progressBarLayoutParams.topMargin = (pageState.pageHeight - progressBarLayoutParams.height) / 2;
            showProgress(leftProgressBar);

            // In single-page mode the bookmark is placed a fixed 40 pixels left of the page's
            // right edge.
            leftBookmark.setTranslationX(pageState.pageWidth - 40);
        }
    }

    /**
     * Sizes the overlay to the page height and, in spread mode, to the half that holds the last
     * page index. With pageWidth 1200 and that index equal to the right page, leftMargin is 600
     * and width 600. Otherwise it spans the full width.
     */
    private void layoutTrialView() {
        RelativeLayout.LayoutParams trialLayoutParams = (RelativeLayout.LayoutParams) trialLayout.getLayoutParams();
        if (pageState.doublePage) {
            // Cover the half of the spread that holds the trial page
            int trialPage = EpubPagerHolder.getInstance().getLastPageIndex();
            if (trialPage > 0 && trialPage == leftPageIndex) {
                trialLayoutParams.leftMargin = 0;
            } else {
                trialLayoutParams.leftMargin = pageState.pageWidth / 2;
            }
            trialLayoutParams.topMargin = 0;
            trialLayoutParams.width = pageState.pageWidth / 2;
        } else {
            trialLayoutParams.leftMargin = 0;
            trialLayoutParams.topMargin = 0;
            trialLayoutParams.width = pageState.pageWidth;
        }
        trialLayoutParams.height = pageState.pageHeight;
    }

    public void loadPages() {
        // Cancels any load still running before starting a new one, so only the newest task's
        // result reaches the views; a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute.
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
            pageLoadTask = null;
        }

        pageLoadTask = new PageLoadTask();
        // Runs on the executor held by VVPApplication.instance, not on AsyncTask's default
        // executor.
        pageLoadTask.executeOnExecutor(VVPApplication.instance.executor);
    }

    public void releasePages() {
        // Only an unfinished task is cancelled; a finished one has already nulled the field in
        // onPostExecute.
        if (pageLoadTask != null && pageLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            pageLoadTask.cancel(true);
            pageLoadTask = null;
        }

        FontSizeCalculator.recycle(leftImage);
        FontSizeCalculator.recycle(rightImage);
    }

    /**
     * Null-tolerant, so layout code can pass a progress bar that was never bound.
     */
    protected void showProgress(final ProgressBar bar) {
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress(final ProgressBar bar) {
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Inner class so it can read the fragment's state. Bitmaps are rendered in doInBackground and
     * applied on the UI thread in onPostExecute.
     */
    class PageLoadTask extends AsyncTask<Void, Void, Bitmap[]> {
        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            // A task cancelled before it starts returns null without rendering.
            if (isCancelled()) {
                return null;
            } else {
                return loadPageBitmaps();
            }
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            super.onPostExecute(result);
            // The reference is cleared before any early return, so onTap accepts taps even when
            // the result is discarded.
            pageLoadTask = null;
            if (isCancelled()) {
                return;
            }
            if (result != null) {
                if (pageState.doublePage) {
                    // loadPageBitmaps always returns two entries, so this only rejects arrays of
                    // another shape.
                    if (result.length != 2) {
                        return;
                    }
                    // A null entry, from an index outside 1..pageCount, goes through
                    // setPageBitmap's recycle branch; the progress bars are hidden either way.
                    setPageBitmap(leftImage, result[0]);
                    setPageBitmap(rightImage, result[1]);
                    hideProgress(leftProgressBar);
                    hideProgress(rightProgressBar);
                } else {
                    setPageBitmap(leftImage, result[0]);
                    hideProgress(leftProgressBar);
                }
            }
        }

        private Bitmap[] loadPageBitmaps() {
            // The hit lists are emptied first so stale areas from an earlier render never remain;
            // renderPage appends links straight into them.
            leftLinks.clear();
            rightLinks.clear();
            leftImages.clear();
            rightImages.clear();
            ImageValue leftImageValue = new ImageValue();
            ImageValue rightImageValue = new ImageValue();
            Bitmap leftPage = null;
            Bitmap rightPage = null;
            EpubPagerHolder holder = EpubPagerHolder.getInstance();
            if (pageState.doublePage) {
                // Pages outside 1..pageCount are not rendered and stay null; for example, left
                // index 0 gives a null left bitmap.
                if (leftPageIndex > 0 && leftPageIndex <= pageCount) {
                    leftPage = holder.renderPage(leftPageIndex, leftLinks, leftImageValue);
                }
                if (rightPageIndex > 0 && rightPageIndex <= pageCount) {
                    rightPage = holder.renderPage(rightPageIndex, rightLinks, rightImageValue);
                }
            } else {
                if (leftPageIndex > 0 && leftPageIndex <= pageCount) {
                    leftPage = holder.renderPage(leftPageIndex, leftLinks, leftImageValue);
                }
            }
            // Image rectangles come back in each ImageValue's imglist and are copied into the
            // fragment's lists for onTap.
            if (!leftImageValue.imglist.isEmpty()) {
                leftImages.addAll(leftImageValue.imglist);
            }
            if (!rightImageValue.imglist.isEmpty()) {
                rightImages.addAll(rightImageValue.imglist);
            }
            return new Bitmap[]{leftPage, rightPage};
        }

        private void setPageBitmap(ImageView view, Bitmap bitmap) {
            if (view != null) {
                if (bitmap != null) {
                    // FIT_XY stretches the bitmap to the view's laid-out size without keeping its
                    // aspect ratio.
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    view.setImageBitmap(bitmap);
                } else {
                    FontSizeCalculator.recycle(view);
                }
            }
        }
    }

    /**
     * Finds the section of the page at index and shows the title of the first menu item whose
     * pageNo equals that section. An out-of-range index, or no matching menu item, gives an empty
     * header.
     */
    private void setChapterTitle(TextView view, int index) {
        if (index <= 0 || index > pageCount) {
            view.setText("");
            return;
        }
        EpubPageData pageData = EpubPagerHolder.getInstance().positionAtPageIndex(index);
        String headerText = "";
        for (int i = 0, count = pageState.menuItems.size(); i < count; i++) {
            EpubMenuItem menuNode = pageState.menuItems.get(i);
            if (menuNode.pageNo == pageData.section) {
                headerText = menuNode.title;
                break;
            }
        }
        view.setText(headerText);
    }

    /**
     * Converts the virtual index to an absolute page number and shows it against the cached total,
     * for example "5/120". The text is blanked when the number falls outside 1..total. The local
     * pageCount hides the field of the same name.
     */
    private void setPageNumber(TextView view, int index) {
        EpubPageData pageData = EpubPagerHolder.getInstance().positionAtPageIndex(index);
        int localIndex = EpubPagerHolder.getInstance().getAbsolutePageNumber(pageData);
        int pageCount = EpubPagerHolder.getInstance().computeCachedPageTotal();
        if (localIndex <= 0 || localIndex > pageCount) {
            view.setText("");
            return;
        }
        String pageNumber = String.format("%d/%d", localIndex, pageCount);
        view.setText(pageNumber);
    }

    private void openImage(int pageIndex, int width, int height, int index) {
        activity.showImageLink(pageIndex, width, height, index);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return false;
    }

    /**
     * Fills the footers once the precache is ready; until then updateFooters does nothing.
     */
    @Override
    public void onClear() {
        updateFooters();
    }

    @Override
    public boolean onTap(float evtX, float evtY) {
        // the hit areas are refilled while the page loads
        if (!isCurrentPosition() || pageLoadTask != null) {
            return false;
        }
        int trialPage = EpubPagerHolder.getInstance().getLastPageIndex();
        // In trial mode the left page is skipped when it is the trial page, since the overlay
        // covers it.
        if ((!pageState.trialMode || trialPage != leftPageIndex)) {
            for (int i = 0; i < leftLinks.size(); i++) {
                LinkValue link = leftLinks.get(i);
                // Bounds are strict, so a tap exactly on an edge misses. Links are tested before
                // images, and the first match wins.
                if (evtX > link.m_fLeft && evtX < link.m_fLeft + link.m_fWidth && evtY >
                        link.m_fTop && evtY < link.m_fTop + link.m_fHeight) {
                    handleLink(link);
                    return true;
                }
            }
            for (int i = 0; i < leftImages.size(); i++) {
                ImageValue.EpubImage image = leftImages.get(i);
                if (evtX > image.x0 && evtX < image.x1 && evtY > image.y0 && evtY < image.y1) {
                    openImage(leftPageIndex, image.width, image.height, i);
                    return true;
                }
            }
        }
        // Same test for the right page, skipped when it is the trial page in trial mode.
        if (pageState.doublePage && (!pageState.trialMode || trialPage != leftPageIndex + 1)) {
            // Right page hit areas are offset by half the spread width
            int square = pageState.pageWidth / 2;
            for (int i = 0; i < rightLinks.size(); i++) {
                LinkValue link = rightLinks.get(i);
                // Example: with pageWidth 1200, a right-page link at m_fLeft 50 and width 100 is
                // hit for 650 < x < 750.
                if (evtX > link.m_fLeft + square && evtX < square + link.m_fLeft + link.m_fWidth && evtY > link.m_fTop && evtY < link.m_fTop + link
                        .m_fHeight) {
                    handleLink(link);
                    return true;
                }
            }
            for (int i = 0; i < rightImages.size(); i++) {
                ImageValue.EpubImage image = rightImages.get(i);
                if (evtX > image.x0 + square && evtX < image.x1 + square && evtY > image.y0 && evtY < image.y1) {
                    // i is the image's index within the right page's own list, and leftPageIndex +
                    // 1 equals rightPageIndex.
                    openImage(leftPageIndex + 1, image.width, image.height, i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the last page index is positive and equals the left page, or in spread mode the
     * right page.
     */
    private boolean isTrialPageVisible() {
        int trialPage = EpubPagerHolder.getInstance().getLastPageIndex();
        if (trialPage > 0) {
            if (pageState.doublePage) {
                if (trialPage == leftPageIndex) {
                    return true;
                } else if (trialPage == leftPageIndex + 1) {
                    return true;
                }
            } else {
                if (trialPage == leftPageIndex) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private void updateTrialView() {
        // The overlay is shown only in trial mode when this fragment holds the trial page.
        // categoryId 2 selects the login texts and colour and 3 the buy ones; any other category
        // keeps the layout's inflated texts.
        if (pageState.trialMode && isTrialPageVisible()) {
            layoutTrialView();
            if (pageState.book.categoryId == 2) {
                trialMessage.setText(getResources().getString(R.string.sts_12008));
                trialConfirmButton.setText(getResources().getString(R.string.sts_12006));
                trialConfirmButton.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            } else if (pageState.book.categoryId == 3) {
                trialMessage.setText(getResources().getString(R.string.sts_13014));
                trialConfirmButton.setText(getResources().getString(R.string.sts_13011));
                trialConfirmButton.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
            }
            trialLayout.setVisibility(View.VISIBLE);
        } else {
            trialLayout.setVisibility(View.GONE);
        }
    }

    private void handleLink(LinkValue linkValue) {
        // URL links open as web pages; internal links navigate only when their chapter number is
        // in range, and all others are ignored.
        if (linkValue.m_bIsUrl) {
            activity.openWebPage(linkValue.src);
        } else if (EpubPagerHolder.getInstance().isSectionInRange(linkValue.m_nChapterNum)) {
            activity.goToSection(linkValue.m_nChapterNum);
        }
    }

    private void showPageIfReady() {
        // With the viewer inactive, setupViews is skipped: there is no layout, registration or
        // load, and the views stay as inflated.
        if (activity.viewerActive) {
            setupViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                // The button acts only when this fragment holds the trial page and is the current
                // page. In trial mode, categoryId 2 asks for login and 3 for purchase.
                if (!isTrialPageVisible()) {
                    return;
                }
                if (!isCurrentPosition()) {
                    return;
                }
                if (pageState.trialMode && pageState.book.categoryId == 2) {
                    requestLogin();
                }  else if (pageState.trialMode && pageState.book.categoryId == 3) {
                    requestPurchase();
                }
                break;
        }
    }

    private boolean isCurrentPosition() {
        return activity.getCurrentPage() == position;
    }

    private void requestLogin() {
        activity.openLoginPage(true);
    }

    private void requestPurchase() {
        activity.openBuyPage(pageState);
    }

    @Override
    public void onSelect(int position, boolean visible) {
        ImageView bookmark;
        if (pageState.doublePage) {
            if (leftPageIndex + 1 == position) {
                if (rightBookmark == null) {
                    return;
                }
                bookmark = rightBookmark;
            } else {
                bookmark = leftBookmark;
            }
        } else {
            bookmark = leftBookmark;
        }
        if (visible) {
            bookmark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bookmark's layout space, unlike GONE.
            bookmark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onLongPress(float evtX, float evtY) {
        int[] location = new int[2];
        trialConfirmButton.getLocationOnScreen(location);
        float buttonX = location[0];
        float buttonY = location[1];
        float buttonWidth = trialConfirmButton.getWidth();
        float buttonHeight = trialConfirmButton.getHeight();
        return evtX > buttonX && evtX < buttonX + buttonWidth && evtY > buttonY && evtY < buttonY + buttonHeight;
    }
}
