/*
 * Contract between the viewer and its controls: menu show and hide, page changes, resets, taps and
 * layout changes flow one way. Through it the viewer supplies a media controller, takes a media
 * click listener, receives highlighted pages and search highlights with their positions, and gets
 * a lock flag.
 */
package com.bravano.vvportal.viewer.callback;

import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.OnViewClickListener;

import java.util.ArrayList;
import java.util.HashSet;

public interface ViewerControlCallback {

    void onShowMenu();

    void onHideMenu();

    void onPageChange();

    void onReset();

    void onTap();

    void onLayoutChange();

    MediaItem getMediaController();

    void onMediaStop();

    void setMediaListener(OnViewClickListener onViewClickListener);

    void setHighlightedPages(HashSet<Integer> pages);

    void setHighlights(HashSet<Integer> searchList, ArrayList<Integer> positionList);

    void setLocked(boolean locked);
}
