// Stand-in for com.aliyun.vodplayer.download.model.VideoConfigParser of the Aliyun player SDK: reads a
// GetVideoConfig answer ({"RequestId", "VideoConfig": {"VideoId", "Title", "CoverURL", "Duration", "Status"}}).
package com.aliyun.vodplayer.download.model;

import com.aliyun.vodplayer.media.AliyunMediaInfo;
import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONObject;

public class VideoConfigParser {
    public static Object parse(JSONObject json) {
        AliyunMediaInfo info = new AliyunMediaInfo();
        JSONObject config = JsonUtil.getJSONObject(json, "VideoConfig");
        if (config != null) {
            info.setVideoId(JsonUtil.getString(config, "VideoId"));
            info.setTitle(JsonUtil.getString(config, "Title"));
            info.setPostUrl(JsonUtil.getString(config, "CoverURL"));
            info.setStatus(JsonUtil.getString(config, "Status"));
            info.setDuration((int) Math.round(config.optDouble("Duration", 0) * 1000));
        }
        return info;
    }
}
