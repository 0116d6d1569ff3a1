package com.aliyun.vodplayer.download.model;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

public class DownloadMediaInfoHolder {

    private String videoId;
    private int quality;
    private AliyunDownloadMediaInfo mediaInfo;
    private String token;

    public String getVideoId() {
        return videoId;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setMediaInfo(AliyunDownloadMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getQuality() {
        return quality;
    }

    public AliyunDownloadMediaInfo getMediaInfo() {
        return mediaInfo;
    }
}
