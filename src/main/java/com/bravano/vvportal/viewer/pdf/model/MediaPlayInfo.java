/*
 * Serializable value describing one media playback: page count, size, section, duration in
 * milliseconds, URL, start and end positions, loop count, title, type and a list of VideoInfo.
 * equals covers the scalar fields, title, type and url. Neither items nor videoSource takes part
 * in equals or hashCode.
 */
package com.bravano.vvportal.viewer.pdf.model;

import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.multimedia.video.model.VideoInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaPlayInfo implements Serializable {

    public String title;
    public int type;
    public ArrayList<VideoInfo> items;
    public int pageCount;
    public int width;
    public int height;
    public int sectionNo;
    public long durationMs;
    public String url;
    public int startPos;
    public int endPos;
    public int loopCount;

    /**
     * Parameter order differs from field order: title, type and items come last, and duration
     * fills durationMs.
     */
    public MediaPlayInfo(int pageCount, int width, int height, int sectionNo, long duration, String url, int startPos,
                         int endPos, int loopCount, String title, int type, ArrayList<VideoInfo> items) {
        this.pageCount = pageCount;
        this.title = title;
        this.type = type;
        this.items = items;
        this.width = width;
        this.height = height;
        this.sectionNo = sectionNo;
        this.durationMs = duration;
        this.url = url;
        this.startPos = startPos;
        this.endPos = endPos;
        this.loopCount = loopCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaPlayInfo that = (MediaPlayInfo) o;

        // url is compared null-safely: two null urls are equal, while a null and a non-null url
        // are not.
        return pageCount == that.pageCount && width == that.width && height == that.height && sectionNo == that.sectionNo && durationMs == that.durationMs && startPos == that.startPos && endPos == that.endPos && loopCount == that.loopCount && title.equals(that.title) && type == that.type && !(url != null ? !url.equals(that.url) : that.url != null);

    }

    @Override
    public int hashCode() {
        // Leaves out title, type and items, so equal objects still hash alike. The long is folded
        // as its high 32 bits XOR its low 32 bits; a durationMs of 5000 contributes 5000.
        int result = pageCount;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + sectionNo;
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + startPos;
        result = 31 * result + endPos;
        result = 31 * result + loopCount;
        return result;
    }

    /**
     * Not set by the constructor, so it stays null until setVideoSource is called.
     */
    private VideoItem videoSource;

    public VideoItem getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoItem videoSource) {
        this.videoSource = videoSource;
    }
}
