// Stand-in for the Aliyun player SDK's video summary (VideoBase of a GetPlayInfo answer): the same fields as
// the PlayAuth's VideoMeta.
package com.aliyun.vodplayer.core.source.playinfo.model;

import com.aliyun.vodplayer.playauth.VideoInfoSummary;

import org.json.JSONObject;

public class MediaSummary extends VideoInfoSummary {
    public static MediaSummary parse(JSONObject json) {
        if (json == null) return null;
        MediaSummary summary = new MediaSummary();
        summary.read(json);
        return summary;
    }
}
