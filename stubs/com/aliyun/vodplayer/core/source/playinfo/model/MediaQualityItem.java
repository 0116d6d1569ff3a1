// Stand-in for the Aliyun player SDK's play-info entry: one playable stream of a video (one definition/format).
package com.aliyun.vodplayer.core.source.playinfo.model;

public class MediaQualityItem {
    private String url;
    private String format;
    private String definition;
    private int duration;
    private int width;
    private int bitrate;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    // milliseconds
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getBitrate() {
        return bitrate;
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
