/*
 * Groups a Section, a Series, a Course, a PlaybackState and an index into one request. The fields
 * are final, but the objects they point to, such as PlaybackState with its public fields, can
 * still change.
 */
package com.bravano.vvportal.multimedia.player;

import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.PlaybackState;

public class PlayRequest {
    public final Section book;
    public final Series page;
    public final Course item;
    public final int index;
    public final PlaybackState state;

    /**
     * The parameter order puts state before index, unlike the field declarations.
     */
    public PlayRequest(Section book, Series page, Course item, PlaybackState state, int index) {
        this.book = book;
        this.page = page;
        this.item = item;
        this.state = state;
        this.index = index;
    }
}
