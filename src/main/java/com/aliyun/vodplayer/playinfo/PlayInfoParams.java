/*
 * Builds the action-specific query parameters for a GetPlayInfo call from the video id, auth info,
 * security token, play domain and random value. PlayInfoRequest merges these with the common
 * parameters before signing.
 */
package com.aliyun.vodplayer.playinfo;

import com.aliyun.vodplayer.media.AliyunVodPlayer;

import java.util.HashMap;
import java.util.Map;

public class PlayInfoParams {
	/**
	 * 视频Vid
	 */
	private String videoId;
	private String authInfo;
	/**
	 * 播放域名
	 */
	private String playDomain;
	/**
	 * 安全令牌
	 */
	private String securityToken;
	private String rand;

	public PlayInfoParams(String videoId, String authInfo, String securityToken, String playDomain,
		String rand) {
		super();
		this.videoId = videoId;
		this.authInfo = authInfo;
		this.securityToken = securityToken;
		this.playDomain = playDomain;
		this.rand = rand;
	}

	/**
	 * A new map is built on each call. Action, AuthTimeout, Channel and Formats are fixed values,
	 * and Formats lists the accepted containers separated by '|'.
	 */
	public Map<String, String> toParamMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Action", "GetPlayInfo");
		map.put("AuthInfo", authInfo);
		map.put("AuthTimeout", "7200");
		map.put("Channel", "Android");
		map.put("Formats", "mp4|m3u8|flv");
		map.put("PlayDomain", playDomain);
		map.put("PlayerVersion", AliyunVodPlayer.getSDKVersion());
		map.put("Rand", rand);
		map.put("SecurityToken", securityToken);
		map.put("VideoId", videoId);
		return map;
	}

}
