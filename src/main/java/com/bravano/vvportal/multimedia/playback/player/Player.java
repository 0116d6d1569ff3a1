package com.bravano.vvportal.multimedia.playback.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// one android.media.MediaPlayer with its state: available until released, ready once prepared;
// its events go to the controller's PlayerListener
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private final int index;
    private final DualPlayerController.PlayerListener listener;
    private final Map<String, String> headers = new HashMap<>();
    private MediaPlayer mediaPlayer;
    private boolean ready;

    public Player(int index, DualPlayerController.PlayerListener listener) {
        this.index = index;
        this.listener = listener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public boolean isAvailable() {
        return mediaPlayer != null;
    }

    public boolean isReady() {
        return mediaPlayer != null && ready;
    }

    public boolean isPlaying() {
        return isReady() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isReady() ? mediaPlayer.getDuration() : 0;
    }

    public void start() {
        if (isReady()) mediaPlayer.start();
    }

    public void pause() {
        if (isPlaying()) mediaPlayer.pause();
    }

    public void stop() {
        if (isReady()) {
            mediaPlayer.stop();
            ready = false;
        }
    }

    public void seekTo(int msec) {
        if (isReady()) mediaPlayer.seekTo(msec);
    }

    public void setVolume(float left, float right) {
        if (mediaPlayer != null) mediaPlayer.setVolume(left, right);
    }

    public void setSurface(Surface surface) {
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    // plays a path or URL (no headers)
    public void setSource(String source) {
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.reset();
            ready = false;
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (listener != null) listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // the HTTP headers sent with the media request of prepare(...)
    public void setHeaders(String userId, String authorization, String vvIdentity, String accessToken) {
        headers.clear();
        putHeader("X-User-Id", userId);
        putHeader("Authorization", authorization);
        putHeader("VV-Identity", vvIdentity);
        putHeader("X-Access-Token", accessToken);
    }

    private void putHeader(String name, String value) {
        if (!TextUtils.isEmpty(value)) headers.put(name, value);
    }

    public void prepare(Context context, Uri uri) throws IOException {
        if (mediaPlayer == null) return;
        mediaPlayer.reset();
        ready = false;
        mediaPlayer.setDataSource(context, uri, headers);
        mediaPlayer.prepareAsync();
    }

    public void release() {
        if (mediaPlayer == null) return;
        mediaPlayer.release();
        mediaPlayer = null;
        ready = false;
        if (listener != null) listener.onRelease();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ready = true;
        if (listener != null) listener.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) listener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ready = false;
        if (listener != null) listener.onError(what, extra);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) listener.onBufferUpdate(index, percent, 0);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (listener != null) listener.onInfo(what);
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (listener != null) listener.onSizeChanged(width, height);
    }
}
