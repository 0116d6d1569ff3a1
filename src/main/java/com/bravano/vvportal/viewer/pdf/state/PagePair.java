package com.bravano.vvportal.viewer.pdf.state;

/**
 * A mutable pair of ints.
 */
public class PagePair {

    /**
     * Public and unsynchronized fields. Both values are written directly by holders of the
     * reference.
     */
    public int first;
    public int second;

    public PagePair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
