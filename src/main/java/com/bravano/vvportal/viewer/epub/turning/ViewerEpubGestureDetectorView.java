package com.bravano.vvportal.viewer.epub.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 包住翻页 ViewPager 的手势层：触摸照常交给页面（拖动翻页），同时识别
 * 单击（先交给页面处理链接/图片；左侧三分之一上一页，右侧三分之一下一页，中间切换工具栏）、长按和拖动结束。
 */
public class ViewerEpubGestureDetectorView extends RelativeLayout {

    public interface OnGestureListener {
        void onPreviousPage();

        void onNextPage();

        boolean onSingleTap(float rawX, float rawY);

        void onCenterTap();

        void onTouchEvent(MotionEvent event);

        boolean onLongPress(float rawX, float rawY);

        void onDragEnd(float rawX, float rawY);
    }

    private OnGestureListener listener;
    private GestureDetector detector;
    private boolean dragging;

    public ViewerEpubGestureDetectorView(Context context) {
        super(context);
        init(context);
    }

    public ViewerEpubGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener == null || listener.onSingleTap(e.getRawX(), e.getRawY())) {
                    return true;
                }
                float third = getWidth() / 3F;
                if (e.getX() < third) {
                    listener.onPreviousPage();
                } else if (e.getX() > getWidth() - third) {
                    listener.onNextPage();
                } else {
                    listener.onCenterTap();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.onLongPress(e.getRawX(), e.getRawY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragging = true;
                return false;
            }
        });
    }

    public void setViewerEpubGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouchEvent(ev);
        }
        detector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            if (listener != null) {
                listener.onDragEnd(ev.getRawX(), ev.getRawY());
            }
        }
        super.dispatchTouchEvent(ev);
        return true;
    }
}
