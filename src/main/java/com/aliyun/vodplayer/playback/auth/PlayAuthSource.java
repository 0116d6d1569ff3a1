package com.aliyun.vodplayer.playback.auth;

import android.content.Context;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.TBMPlayer;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.core.PlayResult;
import com.aliyun.vodplayer.core.PlayerConfig;
import com.aliyun.vodplayer.playback.VodPlayerSource;
import com.aliyun.vodplayer.playauth.PlayAuthInfo;
import com.aliyun.vodplayer.playauth.VideoInfoSummary;
import com.aliyun.vodplayer.playinfo.PlayInfoRequest;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListInfo;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListResponse;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaSummary;
import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.EncodeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAuthSource extends VodPlayerSource {

    private static final String TAG2 = "a";

    private PlayAuthInfo playAuthInfo;
    private WeakReference<Context> contextRef;
    private AliyunPlayAuth playAuth;
    protected MediaListResponse mediaListResponse;
    protected String clientRand;

    public PlayAuthSource(Context context, PlayerConfig playerConfig) {
        contextRef = new WeakReference<>(context);
        playAuth = playerConfig.getPlayAuth();
    }

    private MediaSummary getMediaSummary() {
        return mediaListResponse != null ? mediaListResponse.getMediaSummary() : null;
    }

    private VideoInfoSummary getVideoInfoSummary() {
        return playAuthInfo != null ? playAuthInfo.getVideoMeta() : null;
    }


    protected void parsePlayAuth(final Context context, final PrepareCallback prepareCallback) {
        if (playAuth == null) {
            prepareCallback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
            return;
        }
        String playAuthJsonDecode = EncodeUtils.getDecodeBase64(playAuth.getPlayAuth());
        VcPlayerLog.d("vodtrace" + TAG2, "playAuthJson decoded = " + (playAuthJsonDecode != null));
        if (playAuthJsonDecode == null) {
            if (prepareCallback != null) {
                prepareCallback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
            }
            return;
        }
        JSONObject playAuthJSon = null;
        try {
            playAuthJSon = new JSONObject(playAuthJsonDecode);
            playAuthInfo = PlayAuthInfo.parse(playAuthJSon);
            if (prepareCallback != null) {
                prepareCallback.onPrepared("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (prepareCallback != null) {
                prepareCallback.onError(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
            }
        }
    }

    @Override
    public boolean isForceQuality() {
        return playAuth != null ? playAuth.isForceQuality() : false;
    }

    @Override
    public void prepare() {
        parsePlayAuth(contextRef.get(), new PrepareCallback() {
            @Override
            public void onPrepared(String requestId) {
                clearPendingState();
                requestAndNotify();
            }

            @Override
            public void onError(int code, String message, String requestId) {
                if (listener != null) {
                    listener.onError(code, message, requestId);
                }
            }
        });
    }

    private void clearPendingState() {

    }

    private void requestAndNotify() {
        requestMediaInfo(contextRef.get(), new PrepareCallback() {
            @Override
            public void onPrepared(String requestId) {
                if (listener != null) {
                    listener.onPrepared(requestId);
                }
            }

            @Override
            public void onError(int code, String message, String requestId) {
                if (listener != null) {
                    listener.onError(code, message, requestId);
                }
            }
        });
    }

    protected void requestMediaInfo(Context context, final PrepareCallback callback) {
        String accessKeyId = getAccessKeyId();
        String accessKeySecret = getAccessKeySecret();
        String securityToken = getSecurityToken();
        String authInfo = getAuthInfo();
        String region = getRegion();
        String playAuthExtra = getPlayAuthExtra();
        String videoId = getVideoId();

        clientRand = TBMPlayer.getClientRand();
        String encodeRand = TBMPlayer.getEncryptRand(clientRand);
        PlayInfoRequest mediaInfoRequest = new PlayInfoRequest(contextRef.get()
                , region
                , videoId
                , authInfo
                , accessKeyId
                , accessKeySecret
                , securityToken, playAuthExtra
                ,encodeRand
                , new BaseRequest.OnRequestListener() {
            @Override
            public void onSuccess(Object result, String requestId) {
                onMediaInfoLoaded((MediaListResponse) result, requestId);
            }

            public void onMediaInfoLoaded(MediaListResponse mediaListInfo, String requestId) {
                VcPlayerLog.e(TAG2, "MediaInfoRequest onSuccess : mediaListInfo = "
                        + mediaListInfo);
                mediaListResponse = mediaListInfo;
                mediaListResponse.setClientRand(clientRand);
                if (callback != null) {
                    callback.onPrepared(requestId);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg, String requestId) {
                VcPlayerLog.e(TAG2, "MediaInfoRequest fail : code = " + errorCode + ", msg = " + errorMsg);
                if (callback != null) {
                    callback.onError(errorCode, errorMsg, requestId);
                }
            }
        });
        mediaInfoRequest.setRuninThread(isEnabled());
        mediaInfoRequest.get();
    }

    @Override
    public String getQuality() {
        return playAuth != null ? playAuth.getQuality() : null;
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        AliyunMediaInfo mediaInfo = new AliyunMediaInfo();
        MediaListInfo mediaListInfo = getMediaList();
        if (mediaListInfo != null) {
            List<MediaQualityItem> qualityItems = mediaListInfo.getQualityItems();
            int duration = 0;
            if (qualityItems != null) {
                for (MediaQualityItem item : qualityItems) {
                    String qualityName = PlayResult.getQualityName(item);
                    VcPlayerLog.d(TAG2, "quality = " + qualityName);
                    mediaInfo.addQuality(qualityName, item.getBitrate());
                    duration = item.getDuration();
                }
            }
            mediaInfo.setDuration(duration);
        }
        MediaSummary mediaSummary = getMediaSummary();
        if (mediaSummary != null) {
            mediaInfo.setTitle(mediaSummary.getTitle());
            mediaInfo.setStatus(mediaSummary.getStatus());
            mediaInfo.setVideoId(mediaSummary.getVideoId());
            mediaInfo.setPostUrl(mediaSummary.getPostUrl());
        } else {
            VideoInfoSummary videoInfoSummary = getVideoInfoSummary();
            if (videoInfoSummary != null) {
                mediaInfo.setTitle(videoInfoSummary.getTitle());
                mediaInfo.setStatus(videoInfoSummary.getStatus());
                mediaInfo.setVideoId(videoInfoSummary.getVideoId());
                mediaInfo.setPostUrl(videoInfoSummary.getPostUrl());
            }
        }
        return mediaInfo;
    }

    @Override
    public PlayResult createQualityChooser() {
        MediaListInfo mediaListInfo = getMediaList();
        String requestId = getRequestId();
        VcPlayerLog.w("vt1022", "createQualityChooser = otherFlow");
        return new PlayResult(mediaListInfo, requestId);
    }

    @Override
    protected boolean checkReady() {
        return playAuth != null;
    }

    protected MediaListInfo getMediaList() {
        return mediaListResponse != null ? mediaListResponse.getMediaListInfo() : null;
    }

    protected String getRequestId() {
        return mediaListResponse != null ? mediaListResponse.getRequestId() : null;
    }

    public String getVideoId() {
        String videoId = playAuth != null ? playAuth.getVideoId() : "";
        VideoInfoSummary videoInfoSummary = getVideoInfoSummary();
        if (videoInfoSummary != null) {
            videoId = videoInfoSummary.getVideoId();
        }
        return videoId;
    }

    protected String getAccessKeyId() {
        return playAuthInfo != null ? playAuthInfo.getAccessKeyId() : null;
    }

    protected String getAccessKeySecret() {
        return playAuthInfo != null ? playAuthInfo.getAccessKeySecret() : null;
    }

    protected String getSecurityToken() {
        return playAuthInfo != null ? playAuthInfo.getSecurityToken() : null;
    }

    protected String getAuthInfo() {
        return playAuthInfo != null ? playAuthInfo.getAuthInfo() : null;
    }

    protected String getRegion() {
        return playAuthInfo != null ? playAuthInfo.getRegion() : null;
    }

    protected String getPlayAuthExtra() {
        return playAuthInfo != null ? playAuthInfo.getPlayDomain() : null;
    }

}
