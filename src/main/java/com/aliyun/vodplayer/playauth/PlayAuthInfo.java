/*
 * Decodes a base64 play-auth token into the fields needed to request play info: access keys,
 * security token, auth info, region, play domain and video metadata. decodePlayAuth decodes the
 * token and parses it, parse maps JSON keys onto fields, and getVideoId chains both to pull the
 * video id out of the nested VideoMeta object. Failures come back as null, and null JSON yields an
 * empty instance; none of these methods throws.
 */
package com.aliyun.vodplayer.playauth;

import com.alivc.player.VcPlayerLog;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.utils.EncodeUtils;
import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class PlayAuthInfo {
	private String accessKeyId;
	private String accessKeySecret;
	private String authInfo;
	private String securityToken;
	private String region;
	private String playDomain;
	private String customerId;
	private VideoInfoSummary videoMeta;

	public static PlayAuthInfo parse(JSONObject json) {
		PlayAuthInfo playInfo = new PlayAuthInfo();
		// Null JSON yields an instance with every field left null, including videoMeta.
		if (json == null) {
			return playInfo;
		}
		playInfo.accessKeyId = JsonUtil.getString(json, "AccessKeyId");
		playInfo.accessKeySecret = JsonUtil.getString(json, "AccessKeySecret");
		playInfo.authInfo = JsonUtil.getString(json, "AuthInfo");
		playInfo.region = JsonUtil.getString(json, "Region");
		playInfo.securityToken = JsonUtil.getString(json, "SecurityToken");
		playInfo.playDomain = JsonUtil.getString(json, "PlayDomain");
		playInfo.customerId = JsonUtil.getString(json, "CustomerId");
		playInfo.securityToken = JsonUtil.getString(json, "SecurityToken");
		// VideoMeta is a nested object; VideoInfoSummary turns it into the summary that getVideoId
		// reads.
		JSONObject videoMeta = JsonUtil.getJSONObject(json, "VideoMeta");
		VideoInfoSummary summary = VideoInfoSummary.parse(videoMeta);
		playInfo.videoMeta = summary;
		return playInfo;
	}

	public static String getVideoId(AliyunPlayAuth auth) {
		PlayAuthInfo authInfo = decodePlayAuth(auth);
		// Null here covers both a missing auth object and any decode or parse failure.
		if (authInfo == null) {
			return null;
		}
		VideoInfoSummary videoMeta = authInfo.getVideoMeta();
		if (videoMeta != null) {
			return videoMeta.getVideoId();
		}
		return null;
	}

	public static PlayAuthInfo decodePlayAuth(AliyunPlayAuth auth) {
		if (auth == null) {
			return null;
		}
		// The token is base64 text whose decoded form is expected to be a JSON object.
		String playAuth = EncodeUtils.getDecodeBase64(auth.getPlayAuth());
		// the decoded JSON holds access keys and tokens, so only its arrival is logged
		VcPlayerLog.d("AuthPlayInfo", "playAuthJson decoded");
		try {
			JSONObject json = new JSONObject(playAuth);
			return PlayAuthInfo.parse(json);
		} catch (Exception e) {
			VcPlayerLog.e("AuthPlayInfo", "playAuthJson e = " + e.getMessage());
		}
		return null;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public String getAuthInfo() {
		return authInfo;
	}

	public String getRegion() {
		return region;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public String getPlayDomain() {
		return playDomain;
	}

	public VideoInfoSummary getVideoMeta() {
		return videoMeta;
	}

}
