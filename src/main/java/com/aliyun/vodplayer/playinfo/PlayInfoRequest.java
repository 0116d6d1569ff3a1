/*
 * Fetches play info for a video from the regional VOD endpoint during the request's background
 * run. An API Version is added to the common parameters from ApiParamsBuilder. RequestSigner then
 * signs them together with the GetPlayInfo parameters from PlayInfoParams into a GET URL. The JSON
 * reply is parsed into a MediaListResponse and delivered through sendSuccessResult, or mapped to
 * one of three error codes through sendFailResult.
 */
package com.aliyun.vodplayer.playinfo;

import android.content.Context;
import android.text.TextUtils;

import com.alivc.player.AliyunErrorCode;
import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaListResponse;
import com.aliyun.vodplayer.signature.ApiParamsBuilder;
import com.aliyun.vodplayer.signature.RequestSigner;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.HttpClientUtil;
import com.aliyun.vodplayer.utils.JsonUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfoRequest extends BaseRequest {

	private String region;
	private String videoId;
	private String authInfo;
	private String accessKeyId;
	private String accessKeySecret;
	private String securityToken;
	private String playDomain;
	private String rand;
	private static final String TAG = "d";
	/**
	 * Held weakly; get() may return null, and that value is passed to getDescription when error
	 * text is built.
	 */
	private WeakReference<Context> contextRef;

	public PlayInfoRequest(Context context, String region, String videoId, String authInfo,
		String accessKeyId, String accessKeySecret, String securityToken, String playDoamin,
		String rand, OnRequestListener listener) {
		super(context, listener);
		contextRef = new WeakReference<Context>(context);
		this.region = region;
		this.videoId = videoId;
		this.authInfo = authInfo;
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.securityToken = securityToken;
		this.playDomain = playDoamin;
		this.rand = rand;
	}

	@Override public void runInBackground() {
		ApiParamsBuilder apiParamsBuilder = new ApiParamsBuilder(accessKeyId, accessKeySecret);
		PlayInfoParams playInfoParams = new PlayInfoParams(videoId, authInfo, securityToken,
			playDomain, rand);
		RequestSigner signer = new RequestSigner(accessKeyId, accessKeySecret);
		// The map from getCommonParams is changed in place, and Version is added before signing so
		// it is part of the signed URL.
		Map<String, String> paramMap = apiParamsBuilder.getCommonParams();
		paramMap.put("Version", "2017-03-21");
		// The endpoint host is assembled from region, so region must name a valid region.
		String url = signer.buildSignedUrl("https://vod." + region + ".aliyuncs.com/", "GET", paramMap,
			playInfoParams.toParamMap());

		// the signed url carries the security token, so only the region is logged
		VcPlayerLog.d(TAG, "getPlayInfo region = " + region);
		try {
			String str = HttpClientUtil.doHttpGet(url);
			VcPlayerLog.d(TAG, "mts response : " + str);
			// An empty body is a data error with an empty request id, since nothing could be
			// parsed.
			if (TextUtils.isEmpty(str)) {
				sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
					AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
			} else {
				JSONObject json = new JSONObject(str);
				String requestId = JsonUtil.getString(json, "RequestId");
				// When both keys are present, the reply is a service error. ResponseStr is only
				// logged, and the listener gets the generic request-error code with the RequestId.
				if (json.has("StatusCode") && json.has("ResponseStr")) {
					VcPlayerLog.e(TAG, "vod mts response error: " + JsonUtil.getString(json, "ResponseStr"));
					sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(),
						AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getDescription(contextRef.get()), requestId);
					return;
				} else {
					MediaListResponse dto = MediaListResponse.parse(json);
					sendSuccessResult(dto, requestId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON maps to a data error. This catch has to stay above the general
			// Exception catch.
			sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
				AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
		} catch (Exception e) {
			e.printStackTrace();
			// Any other exception thrown inside the try, from the GET or from parsing the media
			// list, maps to a no-network error with an empty request id.
			sendFailResult(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(),
				AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getDescription(contextRef.get()), "");
		}

	}
}
