/*
 * A mutable pair of int start and end values set by the constructor.
 */
package com.bravano.vvportal.multimedia.player;

public class PlayRange {

    public PlayRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int start;
    public int end;
}
