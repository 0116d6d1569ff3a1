package com.bravano.vvportal.viewer.pdf.mediacontroll.helper;

import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.LinkInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;

import java.util.HashMap;

/**
 * Finds a link's display style among the book's link styles (keyed by link type).
 */
public class LinkSettingHelper {

    // Media types 1, 2 and 4 map to link keys 1, 2 and 3; any other type to 0.
    public static LinkInfo findSetting(MediaItem item, HashMap<Integer, LinkInfo> settings) {
        int pageKey = 0;
        if (item.mediaType == 1) {
            pageKey = 1;
        } else if (item.mediaType != 2) {
            if (item.mediaType == 4) {
                pageKey = 3;
            }
        } else {
            pageKey = 2;
        }
        return settings != null ? settings.get(pageKey) : null;
    }
}
