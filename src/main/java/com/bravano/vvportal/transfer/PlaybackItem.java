/*
 * Groups a position, a Section and a MultimediaItem. The constructor leaves ready unset, so it
 * stays false until a caller sets it.
 */
package com.bravano.vvportal.transfer;

import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.MultimediaItem;

public class PlaybackItem {
    public int position;
    public Section book;
    public MultimediaItem audio;
    public boolean ready;

    public PlaybackItem(int position, Section book, MultimediaItem audio) {
        this.position = position;
        this.book = book;
        this.audio = audio;
    }
}
