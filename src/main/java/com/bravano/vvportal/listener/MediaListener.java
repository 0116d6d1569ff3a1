/*
 * Extends MediaItemListener with a reset callback and one reporting the Section and MultimediaItem
 * being played.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.MultimediaItem;

public interface MediaListener extends MediaItemListener {
    void onReset();

    void onItemPlayed(Section section, MultimediaItem multimediaItem);
}
