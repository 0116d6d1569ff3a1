// Stand-in for the Aliyun player SDK's VidSts source: asks the VOD OpenAPI (GetPlayInfo) for the streams of a
// video with the STS keys it was given, through the SDK's PlayInfoRequest.
package com.aliyun.vodplayer.core.playback.sts;

import android.content.Context;

import com.alivc.player.TBMPlayer;
import com.aliyun.vodplayer.core.PlayResult;
import com.aliyun.vodplayer.core.PlayerConfig;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListResponse;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaSummary;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.playback.VodPlayerSource;
import com.aliyun.vodplayer.playinfo.PlayInfoRequest;
import com.aliyun.vodplayer.utils.BaseRequest;

import java.lang.ref.WeakReference;

public class VidStsSource extends VodPlayerSource {
    private final WeakReference<Context> contextRef;
    private final String region;
    private final String videoId;
    private final String authInfo;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final String playDomain;
    private final String quality;
    private MediaListResponse response;

    public VidStsSource(Context context, PlayerConfig config) {
        this(context, config.getVidSts());
    }

    private VidStsSource(Context context, AliyunVidSts sts) {
        this(context, sts == null ? null : sts.getRegion(), sts == null ? null : sts.getVid(), null,
                sts == null ? null : sts.getAcId(), sts == null ? null : sts.getAkSceret(),
                sts == null ? null : sts.getSecurityToken(), null, sts == null ? null : sts.getQuality());
    }

    protected VidStsSource(Context context, String region, String videoId, String authInfo, String accessKeyId,
                           String accessKeySecret, String securityToken, String playDomain, String quality) {
        this.contextRef = new WeakReference<>(context);
        this.region = region;
        this.videoId = videoId;
        this.authInfo = authInfo;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.playDomain = playDomain;
        this.quality = quality;
    }

    @Override
    public boolean isForceQuality() {
        return false;
    }

    @Override
    public void prepare() {
        String rand = TBMPlayer.getEncryptRand(TBMPlayer.getClientRand());
        PlayInfoRequest request = new PlayInfoRequest(contextRef.get(), region, videoId, authInfo, accessKeyId,
                accessKeySecret, securityToken, playDomain, rand, new BaseRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object result, String requestId) {
                response = (MediaListResponse) result;
                if (listener != null) listener.onPrepared(requestId);
            }

            @Override
            public void onFail(int code, String msg, String requestId) {
                if (listener != null) listener.onError(code, msg, requestId);
            }
        });
        request.setRuninThread(isEnabled());
        request.get();
    }

    @Override
    public String getQuality() {
        return quality;
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        AliyunMediaInfo info = new AliyunMediaInfo();
        if (response != null) {
            for (MediaQualityItem item : response.getMediaListInfo().getQualityItems()) {
                info.addQuality(PlayResult.getQualityName(item), item.getBitrate());
                info.setDuration(item.getDuration());
            }
            MediaSummary summary = response.getMediaSummary();
            if (summary != null) {
                info.setVideoId(summary.getVideoId());
                info.setTitle(summary.getTitle());
                info.setStatus(summary.getStatus());
                info.setPostUrl(summary.getPostUrl());
            }
        }
        return info;
    }

    @Override
    public PlayResult createQualityChooser() {
        return response == null ? null : new PlayResult(response.getMediaListInfo(), response.getRequestId());
    }

    @Override
    protected boolean checkReady() {
        return videoId != null && accessKeyId != null;
    }
}
