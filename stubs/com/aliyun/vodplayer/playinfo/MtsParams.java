// Stand-in for com.aliyun.vodplayer.playinfo.MtsParams of the Aliyun player SDK: the query of an MTS PlayInfo
// request (written like its sibling PlayInfoParams).
package com.aliyun.vodplayer.playinfo;

import java.util.HashMap;
import java.util.Map;

public class MtsParams {
    private final String videoId;
    private final String authInfo;
    private final String securityToken;
    private final String playDomain;
    private final String rand;
    private final String mtsJobId;

    public MtsParams(String videoId, String authInfo, String securityToken, String playDomain, String rand,
                     String mtsJobId) {
        this.videoId = videoId;
        this.authInfo = authInfo;
        this.securityToken = securityToken;
        this.playDomain = playDomain;
        this.rand = rand;
        this.mtsJobId = mtsJobId;
    }

    public Map<String, String> toParamMap() {
        Map<String, String> map = new HashMap<>();
        map.put("Action", "PlayInfo");
        map.put("MediaId", videoId);
        map.put("AuthInfo", authInfo);
        map.put("AuthTimeout", "7200");
        map.put("Formats", "mp4|m3u8|flv");
        map.put("PlayDomain", playDomain);
        map.put("Rand", rand);
        map.put("SecurityToken", securityToken);
        map.put("JobId", mtsJobId);
        return map;
    }
}
