// Stand-in for com.aliyun.vodplayer.media.AliyunMediaInfo of the Aliyun player SDK: what a prepared source
// tells about its video.
package com.aliyun.vodplayer.media;

import java.util.LinkedHashMap;
import java.util.Map;

public class AliyunMediaInfo {
    private final Map<String, Integer> qualities = new LinkedHashMap<>();
    private String videoId;
    private String title;
    private String status;
    private String postUrl;
    private int duration;

    public void addQuality(String quality, int bitrate) {
        qualities.put(quality, bitrate);
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
