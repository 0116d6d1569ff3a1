// Stand-in for com.aliyun.vodplayer.media.AliyunVidSource of the Aliyun player SDK: a video id with the
// AuthInfo and STS keys of the older play-info flow.
package com.aliyun.vodplayer.media;

public class AliyunVidSource {
    private String vid;
    private String acId;
    private String acKey;
    private String stsToken;
    private String authInfo;
    private String domainRegion = "cn-shanghai";
    private String playDomain;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getAcId() {
        return acId;
    }

    public void setAcId(String acId) {
        this.acId = acId;
    }

    public String getAcKey() {
        return acKey;
    }

    public String getStsToken() {
        return stsToken;
    }

    public String getAuthInfo() {
        return authInfo;
    }

    public String getDomainRegion() {
        return domainRegion;
    }

    public String getPlayDomain() {
        return playDomain;
    }
}
