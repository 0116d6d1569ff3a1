// Stand-in for com.aliyun.vodplayer.media.AliyunVodPlayer, the Aliyun VOD player (an outside SDK with native
// decoders that cannot be had). A plain player: the source is prepared through the SDK's own source classes
// (VodPlayerSource: GetPlayInfo for VidSts/PlayAuth, file metadata for local sources), then the chosen stream
// plays through the app's Player (android.media.MediaPlayer).
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import com.aliyun.vodplayer.core.PlayResult;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;
import com.aliyun.vodplayer.playback.VodPlayerSource;
import com.bravano.vvportal.multimedia.playback.player.DualPlayerController;
import com.bravano.vvportal.multimedia.playback.player.Player;

import java.io.IOException;

public class AliyunVodPlayer implements DualPlayerController.PlayerListener {

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        void onError(int code, int extra, String message);
    }

    private final Context context;
    private final Player player;
    private VodPlayerSource source;
    private AliyunMediaInfo mediaInfo;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public AliyunVodPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.player = new Player(0, this);
    }

    public static String getSDKVersion() {
        return "3.4.0";
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void prepareAsync(AliyunVidSts vidSts) {
        prepare(VodPlayerSource.createForVidSts(context, vidSts));
    }

    public void prepareAsync(AliyunPlayAuth playAuth) {
        prepare(VodPlayerSource.createForPlayAuth(context, playAuth));
    }

    public void prepareAsync(AliyunLocalSource localSource) {
        prepare(VodPlayerSource.createForLocalSource(context, localSource));
    }

    private void prepare(VodPlayerSource vodSource) {
        source = vodSource;
        if (!VodPlayerSource.isSourceReady(vodSource)) {
            onError(-1, 0);
            return;
        }
        vodSource.setListener(new VodPlayerSource.PrepareCallback() {
            @Override
            public void onPrepared(String requestId) {
                if (source != vodSource) return;
                mediaInfo = vodSource.getMediaInfo();
                PlayResult result = vodSource.createQualityChooser();
                MediaQualityItem item = result == null ? null : result.chooseQuality(vodSource.getQuality());
                if (item == null || item.getUrl() == null) {
                    AliyunVodPlayer.this.onError(-1, 0);
                    return;
                }
                try {
                    player.prepare(context, Uri.parse(item.getUrl()));
                } catch (IOException | RuntimeException e) {
                    AliyunVodPlayer.this.onError(-1, 0);
                }
            }

            @Override
            public void onError(int code, String message, String requestId) {
                if (source != vodSource) return;
                if (errorListener != null) errorListener.onError(code, 0, message);
            }
        });
        vodSource.prepare();
    }

    public AliyunMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        source = null;
        player.stop();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void release() {
        source = null;
        player.release();
    }

    @Override
    public void onPrepared() {
        if (preparedListener != null) preparedListener.onPrepared();
    }

    @Override
    public void onCompletion() {
        if (completionListener != null) completionListener.onCompletion();
    }

    @Override
    public void onError(int what, int extra) {
        if (errorListener != null) errorListener.onError(what, extra, null);
    }

    @Override
    public void onInfo(int what) {
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onBufferUpdate(int playerIndex, int percent, int what) {
    }

    @Override
    public void onRelease() {
    }
}
