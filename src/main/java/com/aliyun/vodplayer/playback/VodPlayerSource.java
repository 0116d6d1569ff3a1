package com.aliyun.vodplayer.playback;

import android.content.Context;

import com.aliyun.vodplayer.core.PlayResult;
import com.aliyun.vodplayer.core.PlayerConfig;
import com.aliyun.vodplayer.playback.auth.PlayAuthSource;
import com.aliyun.vodplayer.localsource.LocalVodSource;
import com.aliyun.vodplayer.core.playback.sts.VidStsSource;
import com.aliyun.vodplayer.core.playback.vid.VidSourcePlayer;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVidSource;
import com.aliyun.vodplayer.media.AliyunVidSts;

public abstract class VodPlayerSource {
    private static final String TAG = "a";

    protected PrepareCallback listener;
    // Handed to requests as their run-in-thread flag
    private boolean enabled = true;

    public static VodPlayerSource createForPlayAuth(Context context, AliyunPlayAuth playAuth) {
        PlayerConfig config = new PlayerConfig();
        config.setSource(playAuth);
        return new PlayAuthSource(context, config);
    }
    public static VodPlayerSource createForVidSts(Context context, AliyunVidSts vidSts) {
        PlayerConfig config = new PlayerConfig();
        config.setSource(vidSts);
        return new VidStsSource(context, config);
    }

    public static VodPlayerSource createForVidSource(Context context, AliyunVidSource vidSource) {
        PlayerConfig config = new PlayerConfig();
        config.setSource(vidSource);
        return new VidSourcePlayer(context, config);
    }

    public static VodPlayerSource createForLocalSource(Context context,  AliyunLocalSource localSource) {
        PlayerConfig config = new PlayerConfig();
        config.setSource(localSource);
        return new LocalVodSource(context, config);
    }

    public static boolean isSourceReady(VodPlayerSource source) {
        return source != null && source.checkReady();
    }

    protected VodPlayerSource(){};

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public void setListener(PrepareCallback listener) {
        this.listener = listener;
    }

    public abstract boolean isForceQuality();

    public abstract void prepare();

    public abstract String getQuality();

    public abstract AliyunMediaInfo getMediaInfo();

    public abstract PlayResult createQualityChooser();

    protected abstract boolean checkReady();

    public boolean isEnabled() {
        return enabled;
    }

    public interface PrepareCallback {
        void onPrepared(String requestId);

        void onError(int code, String message, String requestId);
    }
}
