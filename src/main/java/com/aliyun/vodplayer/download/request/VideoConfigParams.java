package com.aliyun.vodplayer.download.request;

import java.util.HashMap;
import java.util.Map;

public class VideoConfigParams {

    private String authInfo;
    /**
     * 视频ID
     */
    private String videoId;
    /**
     * 安全令牌
     */
    private String securityToken;

    public VideoConfigParams(String authInfo, String securityToken, String videoId) {
        this.authInfo = authInfo;
        this.videoId = videoId;
        this.securityToken = securityToken;
    }

    public Map<String, String> toQueryMap() {
        final Map<String, String> query = new HashMap<>();
        query.put("Action", "GetVideoConfig");
        query.put("VideoId", videoId);
        query.put("AuthInfo", authInfo);
        query.put("SecurityToken", securityToken);
        return query;
    }


}
