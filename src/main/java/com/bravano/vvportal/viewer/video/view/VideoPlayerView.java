package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * The readers' video view: a VideoView that reports single taps to its gesture listener.
 */
public class VideoPlayerView extends VideoView {

    public interface VideoGestureListener {
        void onVideoClicked();
    }

    private VideoGestureListener gestureListener;
    private final GestureDetector detector;

    public VideoPlayerView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gestureListener != null) gestureListener.onVideoClicked();
                return true;
            }
        });
    }

    public void setFSVVGestureListener(VideoGestureListener listener) {
        this.gestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
