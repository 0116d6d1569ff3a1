package com.bravano.vvportal.viewer.pdf.turning;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.viewer.fragment.PageImageView;
import com.bravano.vvportal.viewer.fragment.TurningFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.PdfLinkView;

import java.util.ArrayList;

/**
 * One spread of the left-right reader: the page image (two in landscape), the links laid over the pages and
 * the bookmark flag. It registers with the TurningFragment's page manager under its first page number.
 */
public class PdfPageFragment extends PageImageView implements TurningFragment.PageView {

    private static final String KEY_SPREAD_INDEX = "KEY_SPREAD_INDEX";

    private int spreadIndex;
    private int secondPage;
    private View flagView;
    private final ArrayList<LinkViewBase> linkViews = new ArrayList<>();

    public static PdfPageFragment newInstance(int spreadIndex) {
        PdfPageFragment fragment = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_SPREAD_INDEX, spreadIndex);
        fragment.setArguments(args);
        return fragment;
    }

    private TurningFragment.PageManager pageManager() {
        return getParentFragment() instanceof TurningFragment ? ((TurningFragment) getParentFragment()).pageManager : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        spreadIndex = getArguments().getInt(KEY_SPREAD_INDEX);
        pageInfo = activity.pdfViewState;
        boolean spread = DisplayUtils.isLandscape() && !pageInfo.isCropMode;
        int[] pages = PageLayout.getSpreadPagePair(spread, pageInfo.isCropMode, pageInfo.flipRight, spreadIndex);
        currentPage = pages[0];
        secondPage = spread ? pages[1] : -1;

        container = new RelativeLayout(activity);
        initBaseViews(container);
        LinearLayout images = new LinearLayout(activity);
        images.setOrientation(LinearLayout.HORIZONTAL);
        images.setGravity(Gravity.CENTER);
        leftImage = new ImageView(activity);
        images.addView(leftImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (spread) {
            rightImage = new ImageView(activity);
            images.addView(rightImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        container.addView(images, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        flagView = new View(activity);
        flagView.setBackgroundColor(0xFFE53935);
        RelativeLayout.LayoutParams flagParams = new RelativeLayout.LayoutParams(
                (int) (24 * getResources().getDisplayMetrics().density), (int) (36 * getResources().getDisplayMetrics().density));
        flagParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        flagView.setVisibility(pageInfo.pageList != null && pageInfo.pageList.contains(currentPage) ? View.VISIBLE : View.GONE);
        container.addView(flagView, flagParams);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TurningFragment.PageManager manager = pageManager();
        if (manager != null) manager.putPage(currentPage, this);
        loadPageImages();
    }

    @Override
    public void onDestroyView() {
        TurningFragment.PageManager manager = pageManager();
        if (manager != null) manager.removePage(currentPage);
        super.onDestroyView();
    }

    public int getPageNumber() {
        return currentPage;
    }

    public boolean isBookmarkShown() {
        return flagView != null && flagView.getVisibility() == View.VISIBLE;
    }

    // ========= TurningFragment.PageView ==========

    @Override
    public void zoomPage(float scale, float x, float y) {
        if (container == null) return;
        container.setPivotX(x);
        container.setPivotY(y);
        container.setScaleX(scale);
        container.setScaleY(scale);
    }

    @Override
    public void panView(float x, float y) {
        if (container == null) return;
        container.setTranslationX(container.getTranslationX() - x);
        container.setTranslationY(container.getTranslationY() - y);
    }

    @Override
    public void releaseMedia() {
        for (LinkViewBase v : linkViews) v.onHide();
    }

    @Override
    public boolean dispatchTap(float x, float y) {
        for (LinkViewBase v : linkViews) {
            if (v.getVisibility() == View.VISIBLE && v.containsPoint(x, y)) {
                return v.performClick();
            }
        }
        return false;
    }

    @Override
    public LinkViewBase findPageMedia(MediaItem item) {
        for (LinkViewBase v : linkViews) {
            if (item != null && item.equals(v.mediaItem)) return v;
        }
        return null;
    }

    @Override
    public void showPage() {
        for (LinkViewBase v : linkViews) v.onPageShown();
    }

    @Override
    public void clearPage() {
        if (missingPage) loadPageImages();
    }

    @Override
    public void refreshPage() {
        if (container == null) return;
        container.setScaleX(1f);
        container.setScaleY(1f);
        container.setTranslationX(0f);
        container.setTranslationY(0f);
        loadPageImages();
    }

    @Override
    public boolean dispatchPress(float x, float y) {
        return dispatchTap(x, y);
    }

    @Override
    public void setPageFlagState(int offset, boolean lock) {
        if (flagView != null && (offset == currentPage || offset == secondPage)) {
            flagView.setVisibility(lock ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageTouch(int currentLength, int direction) {
    }

    @Override
    public void pauseMedia() {
        for (LinkViewBase v : linkViews) v.onVideoPause();
    }

    @Override
    public void stopMedia() {
        for (LinkViewBase v : linkViews) v.onVideoStop();
    }

    @Override
    public void hideAll() {
        for (LinkViewBase v : linkViews) v.onHide();
    }

    @Override
    public void handlePageEvent(int event, int data) {
        for (LinkViewBase v : linkViews) v.onPageEvent(event, data);
    }

    @Override
    public void pauseAll() {
        for (LinkViewBase v : linkViews) v.onPause();
    }

    @Override
    public void restartMedia() {
        for (LinkViewBase v : linkViews) v.onVideoStart();
    }

    @Override
    public void resumeMedia() {
        for (LinkViewBase v : linkViews) v.onResume();
    }

    @Override
    public void setFlag(boolean b) {
        for (LinkViewBase v : linkViews) v.setDraggingStatus(b);
    }

    @Override
    public void showMedia(MediaItemInfo mainInfo, MediaItemInfo pairInfo, LinkViewBase target) {
        if (container == null) return;
        for (LinkViewBase v : linkViews) {
            if (v != target) {
                v.onHide();
                container.removeView(v);
            }
        }
        linkViews.clear();
        if (target != null) linkViews.add(target);
        addLinks(mainInfo, false, target);
        addLinks(pairInfo, true, target);
        showPage();
    }

    private void addLinks(MediaItemInfo info, boolean right, LinkViewBase target) {
        if (info == null) return;
        for (MediaItem item : info.pageItems) {
            if (target != null && item.equals(target.mediaItem)) continue;
            PdfLinkView view = new PdfLinkView(activity);
            container.addView(view, new RelativeLayout.LayoutParams(0, 0));
            view.bind(item, activity, pageInfo, right, container);
            linkViews.add(view);
        }
    }

    @Override
    public void suspendMedia() {
        for (LinkViewBase v : linkViews) {
            v.onVideoStop();
            v.onHide();
        }
    }

    @Override
    public void sendMedia(MediaItem item, boolean b, LinkInfo send) {
        LinkViewBase v = findPageMedia(item);
        if (v != null) v.onPageShown();
    }

    @Override
    public RelativeLayout getLayout() {
        return container;
    }

    @Override
    public void hideMedia(MediaItem item) {
        LinkViewBase v = findPageMedia(item);
        if (v != null) v.onHide();
    }
}
