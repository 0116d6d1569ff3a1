package com.aliyun.vodplayer.download.request;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.download.model.VideoConfigParser;
import com.aliyun.vodplayer.signature.ApiParamsBuilder;
import com.aliyun.vodplayer.signature.RequestSigner;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoConfigRequest extends BaseRequest {
    private static final String TAG = "b";

    private String videoId = null;
    private String accessKeyId = null;
    private String accessKeySecret = null;
    private String authInfo = null;
    private String region = null;
    private String securityToken = null;
    private WeakReference<Context> contextRef;

    public GetVideoConfigRequest(Context context, String authInfo, String accessKeyId,
                                 String accessKeySecret, String region, String securityToken, String videoId,
                                 OnRequestListener listener) {
        super(context, listener);
        contextRef = new WeakReference<>(context);
        this.videoId = videoId;
        this.authInfo = authInfo;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.region = region;
        this.securityToken = securityToken;

    }

    @Override
    public void runInBackground() {
        ApiParamsBuilder paramsBuilder = new ApiParamsBuilder(accessKeyId, accessKeySecret);
        VideoConfigParams videoConfigParams = new VideoConfigParams(authInfo, securityToken, videoId);
        RequestSigner signer = new RequestSigner(accessKeyId, accessKeySecret);
        Map<String, String> params = paramsBuilder.getCommonParams();
        params.put("Version", "2017-03-21");
        String url = signer.buildSignedUrl("https://vod." + region + ".aliyuncs.com/", "GET", params, videoConfigParams.toQueryMap());
        VcPlayerLog.d(TAG, "GetVideoConfigRequest url = " + stripQuery(url));

        String response = null;
        try {
            response = HttpClientUtil.doHttpGet(url);
            VcPlayerLog.d(TAG, "GetVideoConfigRequest url response = " + response);
            if (TextUtils.isEmpty(response)) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
                return;
            }
            JSONObject jsonObject = new JSONObject(response);
            String requestId = JsonUtil.getString(jsonObject, "RequestId");
            if (jsonObject.has("StatusCode") && jsonObject.has("ResponseStr")) {
                sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getDescription(contextRef.get()), requestId);
                return;
            }
            sendSuccessResult(VideoConfigParser.parse(jsonObject), requestId);
        } catch (JSONException e) {
            e.printStackTrace();
            sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(), AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
        } catch (Exception e) {
            e.printStackTrace();
            sendFailResult(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(), AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getDescription(contextRef.get()), "");
        }
    }

    // The query carries the security token and signature, so it stays out of the log
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }
}
