package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.multimedia.MultimediaActivity;

// the toolbar over a video lesson (tag FRAG_VIDEO_TOOLBAR): lesson title, play/pause and full screen
public class VideoToolbarFragment extends BaseFragment implements View.OnClickListener {

    private MultimediaActivity activity;
    private TextView titleView;
    private TextView playButton;
    private String title;
    private boolean playing;

    public static VideoToolbarFragment newInstance() {
        return new VideoToolbarFragment();
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (MultimediaActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_toolbar, container, false);
        titleView = view.findViewById(R.id.tv_video_toolbar_title);
        playButton = view.findViewById(R.id.btn_video_toolbar_play);
        playButton.setOnClickListener(this);
        view.findViewById(R.id.btn_video_toolbar_fullscreen).setOnClickListener(this);
        setTitle(title);
        setPlaying(playing);
        return view;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (playButton != null) playButton.setText(playing ? R.string.multimedia_pause : R.string.multimedia_play);
    }

    @Override
    public void onClick(View v) {
        if (activity == null) return;
        if (v.getId() == R.id.btn_video_toolbar_play) {
            activity.togglePlay();
        } else if (v.getId() == R.id.btn_video_toolbar_fullscreen) {
            activity.toggleFullscreen();
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }
}
