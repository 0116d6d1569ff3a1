/*
 * Callbacks for multimedia item additions, removals and updates, plus notifications when playback
 * starts and stops.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.multimedia.media.MultimediaItem;

public interface MediaItemListener {
    void onItemAdded(MultimediaItem item);

    void onItemRemoved(MultimediaItem item);

    void onItemUpdated(MultimediaItem item);

    void onPlaybackStarted();

    void onPlaybackStopped();
}
