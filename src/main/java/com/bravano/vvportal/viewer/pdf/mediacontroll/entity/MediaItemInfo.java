package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import java.util.ArrayList;

/**
 * The links of one page, grouped: every link shown on the page, links that play media in place, image links,
 * audio (link audio and the page's background music) and overlays.
 */
public class MediaItemInfo {
    public int page;
    public ArrayList<MediaItem> pageItems = new ArrayList<>();
    public ArrayList<MediaItem> linkItems = new ArrayList<>();
    public ArrayList<MediaItem> imageItems = new ArrayList<>();
    public ArrayList<MediaItem> audioItems = new ArrayList<>();
    public ArrayList<MediaItem> overlayItems = new ArrayList<>();

    public MediaItemInfo(int page) {
        this.page = page;
    }

    public void release() {
        pageItems.clear();
        linkItems.clear();
        imageItems.clear();
        audioItems.clear();
        overlayItems.clear();
    }
}
