package com.bravano.vvportal.viewer.pdf.turning;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The zoom layer of the left-right reader: it keeps the zoom factor of the page being zoomed (1 to 4), turns
 * pinches into zoom steps and drags into pans, and says when the page is back at its size.
 */
public class ZoomFragment extends Fragment {

    public interface ZoomCallback {
        void onZoom(float scale, float focusX, float focusY);

        void onZoomEnd();

        void onPageEvent(int pageNumber, int pageEventType, int eventData);

        void onPan(float xDiff, float yDiff);

        void onPageChanged(int targetPage);
    }

    private static final float MAX_SCALE = 4f;

    private ZoomCallback zoomCallback;
    private RelativeLayout layer;
    private int page;
    private float scale = 1f;
    private float focusX;
    private float focusY;

    public static ZoomFragment newInstance() {
        return new ZoomFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void setZoomCallback(ZoomCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
    }

    public void attachLayer(RelativeLayout layer) {
        this.layer = layer;
    }

    public void setPage(int page) {
        this.page = page;
    }


    public float getScale() {
        return scale;
    }

    public void onZoom(float factor, float x, float y) {
        focusX = x;
        focusY = y;
        scale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        if (zoomCallback != null) {
            zoomCallback.onZoom(scale, focusX, focusY);
            if (scale <= 1f) zoomCallback.onZoomEnd();
        }
    }

    public void onScroll(float distanceX, float distanceY) {
        if (scale > 1f && zoomCallback != null) zoomCallback.onPan(distanceX, distanceY);
    }

    public void onScrollEnd(float distanceX, float distanceY) {
    }

    public void onFlingStart(float velocityX, float velocityY) {
    }

    public void onFlingScroll(float velocityX, float velocityY) {
    }

    public void finishFling() {
    }

    public boolean onTapDown(float x, float y) {
        return false;
    }

    public void finishTouch() {
        if (scale <= 1f && zoomCallback != null) zoomCallback.onZoomEnd();
    }

    public void resetZoom() {
        scale = 1f;
        if (layer != null) {
            layer.setScaleX(1f);
            layer.setScaleY(1f);
            layer.setTranslationX(0f);
            layer.setTranslationY(0f);
        }
    }

    public void releaseZoom() {
        layer = null;
        scale = 1f;
    }
}
