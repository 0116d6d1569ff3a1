/*
 * Adapts a caller-supplied local media source to the player's source interface and offers exactly
 * one fixed "OD" quality. prepare runs a LocalSourceRequest. Its callback stores the resulting
 * LocalSourceInfo in info, then reports onPrepared or onError to the inherited listener.
 * getMediaInfo and createQualityChooser read that stored info, so they carry duration, title,
 * cover and URL only after a successful prepare; before that, those fields are unset.
 */
package com.aliyun.vodplayer.localsource;

import android.content.Context;

import com.aliyun.vodplayer.core.PlayResult;
import com.aliyun.vodplayer.core.PlayerConfig;
import com.aliyun.vodplayer.playback.VodPlayerSource;
import com.aliyun.vodplayer.localsource.info.LocalSourceInfo;
import com.aliyun.vodplayer.localsource.request.LocalSourceRequest;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListInfo;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LocalVodSource extends VodPlayerSource {
    /**
     * Held weakly so this source does not keep the Context alive; get() returns null once the
     * Context is collected, and that null is passed to the request.
     */
    private WeakReference<Context> contextRef;
    private LocalSourceInfo info;
    private AliyunLocalSource localSource;

    public LocalVodSource(Context context, PlayerConfig config) {
        this.contextRef = new WeakReference<>(context);
        // checkReady only requires this to be non-null, so a config without a local source leaves
        // the source not ready.
        this.localSource = config.getLocalSource();
    }

    @Override
    public boolean isForceQuality() {
        return true;
    }

    @Override
    public void prepare() {
        new LocalSourceRequest(this.contextRef.get(), this.localSource, new BaseRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object object, String requestId) {
                // The request delivers its result as Object, and this cast relies on
                // LocalSourceRequest sending a LocalSourceInfo.
                onInfoLoaded((LocalSourceInfo) object, requestId);
            }

            public void onInfoLoaded(LocalSourceInfo info, String requestId) {
                // Stored before onPrepared fires, so a listener that queries media info or
                // qualities right away sees the loaded values.
                LocalVodSource.this.info = info;
                if (LocalVodSource.this.listener != null) {
                    LocalVodSource.this.listener.onPrepared(requestId);
                }
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                if (LocalVodSource.this.listener != null) {
                    LocalVodSource.this.listener.onError(code, msg, requestId);
                }
            }
        }).get();
    }

    @Override
    public String getQuality() {
        // The single quality item in createQualityChooser sets the same definition string, so
        // change both together.
        return "OD";
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        AliyunMediaInfo mediaInfo = new AliyunMediaInfo();
        mediaInfo.addQuality(getQuality(), 0);
        mediaInfo.setStatus("\u5df2\u5b8c\u6210");
        if (this.info != null) {
            mediaInfo.setDuration(this.info.duration);
            mediaInfo.setPostUrl(this.info.coverUrl);
            mediaInfo.setTitle(this.info.title);
        }
        return mediaInfo;
    }

    @Override
    public PlayResult createQualityChooser() {
        MediaQualityItem qualityItem = new MediaQualityItem();
        if (this.info != null) {
            qualityItem.setFormat(this.info.format);
            qualityItem.setDuration(this.info.duration);
            qualityItem.setUrl(this.info.sourceUrl);
            qualityItem.setWidth(this.info.width);
            // The fields are filled only when info exists, so before prepare succeeds the single
            // item has no URL, format or definition.
            qualityItem.setDefinition("OD");
        }
        List<MediaQualityItem> qualities = new ArrayList<>();
        qualities.add(qualityItem);
        // The list always holds exactly one item, so there is never a second quality to choose
        // from.
        return new PlayResult(new MediaListInfo(qualities), "");
    }

    @Override
    protected boolean checkReady() {
        return this.localSource != null;
    }
}
