/*
 * A serializable media entry whose integer codes for kind, state, loop and playMode are read
 * through small predicates. The static sortItems works on a list in place: it may drop hidden
 * entries, orders the rest by rank and then numbers each entry's sortIndex and each section's or
 * track group's groupIndex.
 */
package com.bravano.vvportal.multimedia.media;

import android.annotation.SuppressLint;

import com.bravano.vvportal.multimedia.video.model.VideoInfo;
import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.util.ItemTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultimediaItem implements Serializable {
    public int groupId;
    public int order;
    public int kind;
    public int rank;
    public String path;
    public String url;
    public String cover;
    public int state;
    public int flags;
    public long length;
    public int width;
    public int height;
    public int fileType;
    public int loop;
    public int progress;
    public int bookmark;
    public int playMode;
    public String label;
    public ArrayList<VideoInfo> tracks;
    public VideoItem trackList;
    public String name;
    public long timestamp;
    public int webId;
    public int webServiceType;
    public int startPage;
    public int endPage;
    public int sortIndex;
    public int groupIndex;
    public String subtitle;
    public int webServiceId;
    public String webServiceTitle;

    /**
     * Every argument is copied, but endPage is stored one higher, so an argument of 4 is kept as
     * 5. sortIndex and groupIndex are not set here and stay 0 until sortItems runs.
     */
    public MultimediaItem(int groupId, int order, int kind, int rank, String path, String url, String cover, int state, int flags, long length, int width, int height, int fileType, int loop, int progress, int bookmark, int playMode, String label, ArrayList<VideoInfo> tracks, VideoItem trackList, String name, long timestamp, int webId, int webServiceId, int webServiceType, String webServiceTitle, String subtitle, int startPage, int endPage) {
        this.startPage = startPage;
        this.endPage = endPage + 1;
        this.subtitle = subtitle;
        this.webId = webId;
        this.webServiceId = webServiceId;
        this.webServiceType = webServiceType;
        this.webServiceTitle = webServiceTitle;
        this.timestamp = timestamp;
        this.name = name;
        this.playMode = playMode;
        this.label = label;
        this.bookmark = bookmark;
        this.progress = progress;
        this.groupId = groupId;
        this.order = order;
        this.kind = kind;
        this.rank = rank;
        this.path = path;
        this.url = url;
        this.cover = cover;
        this.state = state;
        this.flags = flags;
        this.length = length;
        this.width = width;
        this.height = height;
        this.fileType = fileType;
        this.loop = loop;
        this.tracks = tracks;
        this.trackList = trackList;
    }

    /**
     * Kind codes: 3 is a track group, 2 is a section and 12 is hidden. sortItems uses all three.
     */
    public boolean isTrackGroup() {
        return kind == 3;
    }

    public boolean isSection() {
        return kind == 2;
    }

    public boolean isHidden() {
        return kind == 12;
    }

    public boolean isPrimary() {
        return state == 1;
    }

    public boolean isLooping() {
        return loop == 1;
    }

    /**
     * This tests playMode through isValidType. For example, playMode 2 returns true and playMode 0
     * returns false.
     */
    public boolean hasBookmark() {
        return isValidType(playMode);
    }

    /**
     * Only -1, 0 and 1 are rejected; every other int passes, including values below -1.
     */
    public static boolean isValidType(int type) {
        return type != -1 &&
                type != 0 &&
                type != 1;
    }

    /**
     * The list is changed in place, and an empty list returns at once. Sort order is ascending by
     * rank when type passes isTypeFour and descending otherwise.
     */
    @SuppressLint("CheckResult")
    public static void sortItems(List<MultimediaItem> items, int type, boolean filterHidden) {
        if (items.isEmpty()) return;
        boolean asc = ItemTypes.isTypeFour(type);
        // Hidden items (kind 12) are removed when filterHidden is set and also whenever the order
        // is ascending, even if filterHidden is false. Copying to tmp first avoids removing items
        // while iterating the same list.
        boolean sort = filterHidden || asc;
        if (sort) {
            List<MultimediaItem> tmp = new ArrayList<>(items);
            items.clear();
            for (MultimediaItem child : tmp) {
                if (child.isHidden()) continue;
                items.add(child);
            }
        }
        // For ranks 3, 1, 2 this gives 1, 2, 3 in ascending mode and 3, 2, 1 in descending mode.
        // Collections.sort is stable, so equal ranks keep their order.
        Collections.sort(items, (left, right) -> asc ?
                left.rank - right.rank :
                -(left.rank - right.rank));
        // sortIndex becomes each position. groupIndex counts only sections and track groups: for
        // kinds 2, 1, 3 the first gets 0 and the third gets 1, while the middle item keeps its
        // previous groupIndex.
        int p = 0;
        for (int i = 0; i < items.size(); i++) {
            MultimediaItem item = items.get(i);
            item.sortIndex = i;
            if (item.isSection() || item.isTrackGroup()) {
                item.groupIndex = p++;
            }
        }
    }
}
