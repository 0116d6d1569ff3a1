// Stand-in for the Aliyun player SDK's parsed GetPlayInfo answer:
// {"RequestId", "VideoBase": {...}, "PlayInfoList": {"PlayInfo": [{"PlayURL", "Definition", "Format",
// "Duration" (seconds), "Width", "Bitrate"}]}}.
package com.aliyun.vodplayer.core.source.playinfo.model;

import com.aliyun.vodplayer.utils.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaListResponse {
    private String requestId;
    private MediaSummary mediaSummary;
    private MediaListInfo mediaListInfo;
    private String clientRand;

    public static MediaListResponse parse(JSONObject json) {
        MediaListResponse response = new MediaListResponse();
        response.requestId = JsonUtil.getString(json, "RequestId");
        response.mediaSummary = MediaSummary.parse(JsonUtil.getJSONObject(json, "VideoBase"));
        List<MediaQualityItem> items = new ArrayList<>();
        JSONObject list = JsonUtil.getJSONObject(json, "PlayInfoList");
        JSONArray infos = list == null ? null : list.optJSONArray("PlayInfo");
        if (infos != null) {
            for (int i = 0; i < infos.length(); i++) {
                JSONObject info = infos.optJSONObject(i);
                if (info == null) continue;
                MediaQualityItem item = new MediaQualityItem();
                item.setUrl(JsonUtil.getString(info, "PlayURL"));
                item.setDefinition(JsonUtil.getString(info, "Definition"));
                item.setFormat(JsonUtil.getString(info, "Format"));
                item.setDuration((int) Math.round(info.optDouble("Duration", 0) * 1000));
                item.setWidth(info.optInt("Width"));
                item.setBitrate((int) info.optDouble("Bitrate", 0));
                items.add(item);
            }
        }
        response.mediaListInfo = new MediaListInfo(items);
        return response;
    }

    public String getRequestId() {
        return requestId;
    }

    public MediaSummary getMediaSummary() {
        return mediaSummary;
    }

    public MediaListInfo getMediaListInfo() {
        return mediaListInfo;
    }

    public void setClientRand(String clientRand) {
        this.clientRand = clientRand;
    }
}
