// Stand-in for the Aliyun player SDK's list of playable streams of a video.
package com.aliyun.vodplayer.core.source.playinfo.model;

import java.util.List;

public class MediaListInfo {
    private final List<MediaQualityItem> qualityItems;

    public MediaListInfo(List<MediaQualityItem> qualityItems) {
        this.qualityItems = qualityItems;
    }

    public List<MediaQualityItem> getQualityItems() {
        return qualityItems;
    }
}
