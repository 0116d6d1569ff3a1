package com.bravano.vvportal.multimedia.lrc;

import java.io.Serializable;

// one timed line of a lesson's subtitle (LRC) file
public class LrcLine implements Serializable, Comparable<LrcLine> {
    // start of the line in milliseconds
    public int time;
    public String text;
    public boolean highlighted;

    public LrcLine(int time, String text) {
        this.time = time;
        this.text = text;
    }

    @Override
    public int compareTo(LrcLine other) {
        return time < other.time ? -1 : (time == other.time ? 0 : 1);
    }
}
