/*
 * Holds start and end ints behind getters; both default to 0.
 */
package com.bravano.vvportal.epubx.event;

public class RangeValues {

    private int start, end;

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

}
