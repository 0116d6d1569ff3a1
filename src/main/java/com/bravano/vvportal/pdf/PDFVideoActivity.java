package com.bravano.vvportal.pdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.viewer.video.view.VideoPlayerView;

/**
 * Plays a PDF page's video link full screen, from where the inline player had got to (local file, or the
 * remote stream), and stops or pauses when the reader says so for the same link.
 */
public class PDFVideoActivity extends Activity {

    private VideoPlayerView videoView;
    private int linkId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("KEY_LINK_ID", -1) != linkId) return;
            if ("pdf_fullscreen_video_stop".equals(intent.getAction())) {
                videoView.stopPlayback();
                finish();
            } else if ("pdf_fullscreen_video_pause".equals(intent.getAction())) {
                videoView.pause();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        linkId = intent.getIntExtra("KEY_LINK_ID", 0);
        videoView = new VideoPlayerView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        String local = intent.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        String remote = intent.getStringExtra("KEY_VIDEO_NTE_PATH");
        if (!TextUtils.isEmpty(local) && new java.io.File(local).exists()) {
            videoView.setVideoPath(local);
        } else if (!TextUtils.isEmpty(remote)) {
            videoView.setVideoURI(Uri.parse(remote));
        }
        final int position = intent.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0);
        final boolean play = intent.getIntExtra("KEY_PLAY_STATE", 2) == 1;
        videoView.setOnPreparedListener(mp -> {
            videoView.seekTo(position);
            if (play) videoView.start();
        });
        videoView.setOnCompletionListener(mp -> finish());
        videoView.setFSVVGestureListener(() -> {
            if (videoView.isPlaying()) videoView.pause();
            else videoView.start();
        });
        IntentFilter filter = new IntentFilter("pdf_fullscreen_video_stop");
        filter.addAction("pdf_fullscreen_video_pause");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
