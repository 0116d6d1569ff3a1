package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Sits over the reader's pages, watches the touches that go through it to the pages, and reports taps, long
 * presses, scrolls, flings and pinches to the reader's gesture callback.
 */
public class ViewerBookGestureDetectorView extends FrameLayout {

    /** The reader's gestures; each reader overrides those it uses. */
    public interface GestureCallback {
        default boolean onTapDown(float x, float y) { return false; }
        default boolean onTapUp(float x, float y) { return false; }
        default void onSingleTap(MotionEvent e) { }
        default void onTap(float x, float y) { }
        default boolean onPageTouch(float x, float y) { return false; }
        default void onDoubleTap() { }
        default void onLongPress() { }
        default void onLongPress(MotionEvent e) { }
        default void onGestureStart() { }
        default void onGestureEnd() { }
        default void onTouchEnd() { }
        default void onScroll(float x, float y) { }
        default void onScrollPage(float distanceX, float distanceY) { }
        default void onScrollEnd(float distanceX, float distanceY) { }
        default void onDrag(float x, float y) { }
        default void onDragEnd(float x, float y) { }
        default void onFlingStart(float velocityX, float velocityY) { }
        default void onFlingScroll(float velocityX, float velocityY) { }
        default void onFlingEnd() { }
        default boolean onPageFling(float velocityX, float velocityY) { return false; }
        default void onPreviousPage() { }
        default void onNextPage() { }
        default void onScaleStart() { }
        default void onScaleEnd() { }
        default void onScale(float scale, float focusX, float focusY) { }
        default void onZoomScale(float scale, float focusX, float focusY) { }
    }

    private GestureCallback callback;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean scrolling;
    private float scrollX;
    private float scrollY;

    public ViewerBookGestureDetectorView(Context context) {
        this(context, null);
    }

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                if (callback != null) {
                    callback.onGestureStart();
                    callback.onTapDown(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (callback == null) return false;
                if (!callback.onTapUp(e.getX(), e.getY()) && !callback.onPageTouch(e.getX(), e.getY())) {
                    callback.onSingleTap(e);
                    callback.onTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (callback != null) callback.onDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (callback != null) {
                    callback.onLongPress();
                    callback.onLongPress(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (callback == null) return false;
                scrolling = true;
                scrollX = distanceX;
                scrollY = distanceY;
                callback.onScroll(distanceX, distanceY);
                callback.onScrollPage(distanceX, distanceY);
                callback.onDrag(e2.getX(), e2.getY());
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (callback == null) return false;
                callback.onFlingStart(velocityX, velocityY);
                callback.onFlingScroll(velocityX, velocityY);
                boolean handled = callback.onPageFling(velocityX, velocityY);
                callback.onFlingEnd();
                return handled;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (callback != null) callback.onScaleStart();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (callback != null) {
                    callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    callback.onZoomScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (callback != null) callback.onScaleEnd();
            }
        });
    }

    public void setGestureCallback(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && callback != null) {
            if (scrolling) {
                callback.onScrollEnd(scrollX, scrollY);
                callback.onDragEnd(ev.getX(), ev.getY());
                scrolling = false;
            }
            callback.onTouchEnd();
            callback.onGestureEnd();
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
