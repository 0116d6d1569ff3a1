package com.bravano.vvportal.multimedia.playback.model;

// Aliyun VOD STS credentials for one video (answer of getMediaTst)
public class PlaybackCredentials {
    public String vid;
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;

    public PlaybackCredentials(String vid, String accessKeyId, String accessKeySecret, String securityToken) {
        this.vid = vid;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
