/*
 * Holds metadata for one video or audio rendition and orders renditions by encrypt, then
 * definition, both descending. parseDefinition turns a definition label into the numeric
 * definition field. sortList orders a list by compareRank, and getFirst then returns the head, or
 * null for a null or empty list.
 */
package com.bravano.vvportal.multimedia.video.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class VideoInfo implements Serializable, Comparable {
    public int encrypt;

    public int serviceId;
    public int bookId;
    public String videoId;
    public boolean isAudio;
    public int format;
    public long size;
    public int definition;

    public long duration;
    public int height;
    public int width;
    public int status;

    public VideoInfo(int serviceId, int bookId, String videoId, boolean isAudio, int format,
                     long size, int definition, long duration, int width, int height, int status, int encrypt) {
        this.encrypt = encrypt;
        this.serviceId = serviceId;
        this.bookId = bookId;
        this.videoId = videoId;
        this.isAudio = isAudio;
        this.format = format;
        this.size = size;
        this.definition = definition;
        this.duration = duration;
        this.width = width;
        this.height = height;
        this.status = status;
    }

    /**
     * Matching ignores case: "hd" and "HD" both give 4, and any unlisted label gives 7. A null
     * name throws NullPointerException.
     */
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

    /**
     * Collections.sort is stable, so entries with equal encrypt and definition keep their relative
     * order. The list must be modifiable and hold only VideoInfo.
     */
    public static void sortList(List<VideoInfo> list) {
        Collections.sort(list);
    }

    // Higher encrypt value first; equal values fall back to definition, also descending.
    public int compareRank(VideoInfo info) {
        // Example: encrypt 1 against 0 gives result 1, returned as -1, so the first sorts ahead.
        // With equal encrypt, definition 4 against 3 also returns -1.
        int result = encrypt == info.encrypt ? (definition - info.definition) : encrypt - info.encrypt;

        return -result;
    }

    @Override
    public int compareTo(Object info) {
        return compareRank((VideoInfo) info);
    }
}
