package com.bravano.vvportal.viewer.pdf.turning;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.fragment.TurningUpDownFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.PdfLinkView;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.util.ArrayList;

/**
 * One page row of the vertical reader: the page image and the links laid over it. It tells the vertical
 * reader's page manager when it becomes visible, active or detached.
 */
public class TurningPageView extends RecyclerView.ViewHolder {

    public int pageIndex;

    private final BookActivity activity;
    private final PdfViewState state;
    private final RelativeLayout layout;
    private final ImageView imageView;
    private final ArrayList<LinkViewBase> linkViews = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;

    private TurningPageView(BookActivity activity, PdfViewState state, RelativeLayout layout, ImageView imageView) {
        super(layout);
        this.activity = activity;
        this.state = state;
        this.layout = layout;
        this.imageView = imageView;
    }

    static TurningPageView create(BookActivity activity, PdfViewState state, ViewGroup parent) {
        RelativeLayout layout = new RelativeLayout(activity);
        int height = state.viewD > 0 ? (int) state.viewD : ViewGroup.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        layout.setBackgroundColor(activity.getResources().getColor(R.color.viewer_blank_page_color));
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new TurningPageView(activity, state, layout, imageView);
    }

    private TurningUpDownFragment.TurningPageManager manager() {
        return activity.upDownFragment != null ? activity.upDownFragment.pageManager : null;
    }

    void bind(int page) {
        pageIndex = page;
        display();
    }

    /** The row came on screen. */
    public void prepare() {
        TurningUpDownFragment.TurningPageManager manager = manager();
        if (manager != null) {
            manager.addVisiblePage(pageIndex);
            manager.addActivePage(pageIndex);
        }
    }

    /** Loads the page image off the main thread. */
    public void display() {
        final int page = pageIndex;
        final int width = (int) (state.viewC > 0 ? state.viewC : state.screenWidth);
        final int height = (int) (state.viewD > 0 ? state.viewD : state.screenHeight);
        VVPApplication.instance.executor.execute(() -> {
            String key = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34});
            final Bitmap bitmap = ImageUtils.loadEncryptedBitmap(String.format(state.pageLabel, page), key, width, height);
            handler.post(() -> {
                if (pageIndex != page) return;
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    FontSizeCalculator.recycle(imageView);
                }
            });
        });
    }

    public LinkViewBase findMediaView(MediaItem item) {
        for (LinkViewBase v : linkViews) {
            if (item != null && item.equals(v.mediaItem)) return v;
        }
        return null;
    }

    public void showMediaItems(MediaItemInfo info, LinkViewBase indicator) {
        for (LinkViewBase v : linkViews) {
            if (v != indicator) {
                v.onHide();
                layout.removeView(v);
            }
        }
        linkViews.clear();
        if (indicator != null) linkViews.add(indicator);
        if (info != null) {
            for (MediaItem item : info.pageItems) {
                if (indicator != null && item.equals(indicator.mediaItem)) continue;
                PdfLinkView view = new PdfLinkView(activity);
                layout.addView(view, new RelativeLayout.LayoutParams(0, 0));
                view.bind(item, activity, state, false, layout);
                linkViews.add(view);
            }
        }
        start();
    }

    public void hideMediaItem(MediaItem item) {
        LinkViewBase v = findMediaView(item);
        if (v != null) v.onHide();
    }

    public void updateMediaItem(MediaItem item, boolean showButton, LinkInfo linkInfo) {
        LinkViewBase v = findMediaView(item);
        if (v != null && showButton) v.onPageShown();
    }

    public void onPageEvent(int event, int page) {
        for (LinkViewBase v : linkViews) v.onPageEvent(event, page);
    }

    public boolean dispatchTouch(float x, float y) {
        for (LinkViewBase v : linkViews) {
            if (v.getVisibility() == View.VISIBLE && v.containsPoint(x, y)) return v.performClick();
        }
        return false;
    }

    public boolean dispatchFling(float velocityX, float velocityY) {
        return false;
    }

    public void setActive(boolean active) {
        this.active = active;
        for (LinkViewBase v : linkViews) v.onSelectStatusChanged(active);
    }

    public void start() {
        for (LinkViewBase v : linkViews) v.onPageShown();
    }

    public void resume() {
        for (LinkViewBase v : linkViews) v.onResume();
    }

    public void pause() {
        for (LinkViewBase v : linkViews) v.onPause();
    }

    public void stop() {
        for (LinkViewBase v : linkViews) v.onVideoStop();
        TurningUpDownFragment.TurningPageManager manager = manager();
        if (manager != null) manager.removeVisiblePage(pageIndex);
    }

    public void hide() {
        for (LinkViewBase v : linkViews) v.onHide();
    }

    public void clear() {
        hide();
        for (LinkViewBase v : linkViews) layout.removeView(v);
        linkViews.clear();
    }

    public void release() {
        clear();
    }

    public void recycle() {
        TurningUpDownFragment.TurningPageManager manager = manager();
        if (manager != null) manager.detachPage(this);
        FontSizeCalculator.recycle(imageView);
    }
}
