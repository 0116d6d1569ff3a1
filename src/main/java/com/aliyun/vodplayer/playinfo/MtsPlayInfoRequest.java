/*
 * Fetches the media list for a video from the regional MTS endpoint during the request's
 * background run. It combines common parameters from ApiParamsBuilder with MtsParams, signs both
 * with the account keys through RequestSigner, issues an HTTP GET and parses the JSON reply into a
 * MediaListResponse. Once the GET is attempted, each path ends in one sendSuccessResult or
 * sendFailResult call. That call carries the reply's RequestId when one was read.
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

public class MtsPlayInfoRequest extends BaseRequest {

	private static final String TAG = "b";
	private String region;
	private String videoId;
	private String authInfo;
	private String accessKeyId;
	private String accessKeySecret;
	private String securityToken;
	private String playDomain;
	private String rand;
	private String mtsJobId;
	/**
	 * Held weakly; get() may return null, and that value goes straight to getDescription when
	 * error text is built.
	 */
	private WeakReference<Context> contextRef;

	public MtsPlayInfoRequest(Context context, String region, String videoId, String authInfo,
		String accessKeyId, String accessKeySecret, String securityToken, String playDoamin,
		String rand, String mtsJobId, OnRequestListener listener) {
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
		this.mtsJobId = mtsJobId;
	}

	@Override public void runInBackground() {
		ApiParamsBuilder apiParamsBuilder = new ApiParamsBuilder(accessKeyId, accessKeySecret);
		// Common parameters and MTS-specific parameters are kept as two separate maps, and the
		// signer receives both.
		Map<String, String> paramMap = apiParamsBuilder.getCommonParams();
		MtsParams mtsParams = new MtsParams(videoId, authInfo, securityToken, playDomain, rand,
			mtsJobId);

		RequestSigner signer = new RequestSigner(accessKeyId, accessKeySecret);
		// The endpoint host is assembled from region, so region must name a valid region.
		String mtsUrl = "https://mts." + region + ".aliyuncs.com/";
		String url = signer.buildSignedUrl(mtsUrl, "GET", paramMap, mtsParams.toParamMap());
		// the signed url carries the security token, so only the endpoint is logged
		VcPlayerLog.d(TAG, "mts url = " + mtsUrl);
		try {
			String response = HttpClientUtil.doHttpGet(url);
			VcPlayerLog.d(TAG, "mts response : " + response);
			// An empty body is reported as a data error with an empty request id, since none could
			// be read.
			if (TextUtils.isEmpty(response)) {
				sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
					AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
				return;
			} else {
				JSONObject json = new JSONObject(response);
				String requestId = JsonUtil.getString(json, "RequestId");
				// A reply that has both StatusCode and ResponseStr is treated as a service error
				// even though it parsed as JSON. ResponseStr is only logged; the listener gets the
				// generic request-error code plus the RequestId.
				if (json.has("StatusCode") && json.has("ResponseStr")) {
					VcPlayerLog.e(TAG, " mts response error :  " + JsonUtil.getString(json, "ResponseStr"));
					sendFailResult(AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getCode(),
						AliyunErrorCode.ALIVC_ERR_REQUEST_ERROR.getDescription(contextRef.get()), requestId);
					return;
				}
				MediaListResponse mediaResponse = MediaListResponse.parse(json);
				sendSuccessResult(mediaResponse, requestId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is reported as a data error. This catch must stay ahead of the
			// general Exception catch below, which would otherwise absorb it.
			sendFailResult(AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getCode(),
				AliyunErrorCode.ALIVC_ERR_DATA_ERROR.getDescription(contextRef.get()), "");
		} catch (Exception e) {
			e.printStackTrace();
			// Any other exception thrown inside the try, whether from the GET or from parsing the
			// media list, is reported as a no-network error with an empty request id.
			sendFailResult(AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getCode(),
				AliyunErrorCode.ALIVC_ERR_NO_NETWORK.getDescription(contextRef.get()), "");
		}

	}
}
