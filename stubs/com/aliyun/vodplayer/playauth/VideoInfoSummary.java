// Stand-in for com.aliyun.vodplayer.playauth.VideoInfoSummary of the Aliyun player SDK: the VideoMeta part of a
// decoded PlayAuth (VideoId, Title, Status, CoverURL).
package com.aliyun.vodplayer.playauth;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class VideoInfoSummary {
    private String videoId;
    private String title;
    private String status;
    private String postUrl;

    public static VideoInfoSummary parse(JSONObject json) {
        if (json == null) return null;
        VideoInfoSummary summary = new VideoInfoSummary();
        summary.read(json);
        return summary;
    }

    protected void read(JSONObject json) {
        videoId = JsonUtil.getString(json, "VideoId");
        title = JsonUtil.getString(json, "Title");
        status = JsonUtil.getString(json, "Status");
        postUrl = JsonUtil.getString(json, "CoverURL");
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getPostUrl() {
        return postUrl;
    }
}
