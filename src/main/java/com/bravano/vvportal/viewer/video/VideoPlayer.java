package com.bravano.vvportal.viewer.video;

import com.bravano.vvportal.viewer.video.view.VideoPlayerView;

/**
 * The reader's shared video player kept across a rotation (ViewerRetainFragment): the view that plays and where
 * it had got to.
 */
public class VideoPlayer {
    public VideoPlayerView view;
    public int position;
}
