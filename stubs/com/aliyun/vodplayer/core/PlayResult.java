// Stand-in for com.aliyun.vodplayer.core.PlayResult of the Aliyun player SDK: the streams of a prepared source
// and the choice of one by quality (definition).
package com.aliyun.vodplayer.core;

import com.aliyun.vodplayer.core.source.playinfo.model.MediaListInfo;
import com.aliyun.vodplayer.core.source.playinfo.model.MediaQualityItem;

import java.util.List;

public class PlayResult {
    private final MediaListInfo mediaListInfo;
    private final String requestId;

    public PlayResult(MediaListInfo mediaListInfo, String requestId) {
        this.mediaListInfo = mediaListInfo;
        this.requestId = requestId;
    }

    public static String getQualityName(MediaQualityItem item) {
        return item == null ? null : item.getDefinition();
    }

    // the stream of this quality, or the first one when the quality is not there
    public MediaQualityItem chooseQuality(String quality) {
        List<MediaQualityItem> items = mediaListInfo == null ? null : mediaListInfo.getQualityItems();
        if (items == null || items.isEmpty()) return null;
        for (MediaQualityItem item : items) {
            if (quality != null && quality.equalsIgnoreCase(getQualityName(item))) return item;
        }
        return items.get(0);
    }
}
