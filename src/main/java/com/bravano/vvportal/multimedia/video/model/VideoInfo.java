package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class VideoInfo implements Serializable, Comparable {
    public int priority;

    public int fileId;
    public int position;
    public String name;
    public boolean flag;
    public int bitrate;
    public long fileSize;
    public int sortKey;

    public long duration;
    public int height;
    public int width;
    public int frameRate;

    public VideoInfo(int fileId, int position, String name, boolean flag, int bitrate,
                     long fileSize, int sortKey, long duration, int width, int height, int frameRate, int priority) {
        this.priority = priority;
        this.fileId = fileId;
        this.position = position;
        this.name = name;
        this.flag = flag;
        this.bitrate = bitrate;
        this.fileSize = fileSize;
        this.sortKey = sortKey;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public static int parseDefinition(String name) {
        if (name.equalsIgnoreCase("FD")) return 1;
        if (name.equalsIgnoreCase("LD")) return 2;
        if (name.equalsIgnoreCase("SD")) return 3;
        if (name.equalsIgnoreCase("HD")) return 4;
        if (name.equalsIgnoreCase("D2K")) return 5;
        if (name.equalsIgnoreCase("D4K")) return 6;

        return 7;
    }

    public static VideoInfo getFirst(List<VideoInfo> infoList) {
        if (infoList != null && !infoList.isEmpty()) return infoList.get(0);
        else return null;
    }

    public static void sortList(List<VideoInfo> list) {
        Collections.sort(list);
    }

    // Higher priority first; equal priorities fall back to sortKey, also descending.
    public int compareRank(VideoInfo info) {
        int result = priority == info.priority ? (sortKey - info.sortKey) : priority - info.priority;

        return -result;
    }

    @Override
    public int compareTo(Object info) {
        return compareRank((VideoInfo) info);
    }
}
