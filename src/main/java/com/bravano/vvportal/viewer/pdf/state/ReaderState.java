/*
 * Bundles three references: a map from Integer to MediaItemInfo, a set of Integers and a
 * LinkViewBase. The fields are final, but the map and set are stored without copying, so they stay
 * mutable and are shared with the caller.
 */
package com.bravano.vvportal.viewer.pdf.state;

import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItemInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;

import java.util.HashMap;
import java.util.HashSet;

/**
 * PDF 阅读器运行时状态的容器。
 */
public class ReaderState {

    public final HashMap<Integer, MediaItemInfo> mediaMap;
    public final HashSet<Integer> loadedPages;
    public final LinkViewBase controller;

    public ReaderState(HashMap<Integer, MediaItemInfo> mediaMap,
                       HashSet<Integer> loadedPages,
                       LinkViewBase controller) {
        this.mediaMap = mediaMap;
        this.loadedPages = loadedPages;
        this.controller = controller;
    }
}
