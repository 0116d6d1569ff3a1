package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer over content that reports when a touch starts and ends (so the host can pause what runs by
 * itself meanwhile, e.g. the auto-scrolling banners) and passes every touch on to its children.
 */
public class TouchHelperView extends FrameLayout {

    public interface TouchCallback {
        void onTouchStart();

        void onTouchEnd();
    }

    private TouchCallback callback;

    public TouchHelperView(Context context) {
        super(context);
    }

    public TouchHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callback != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                callback.onTouchStart();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                callback.onTouchEnd();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
