/*
 * Serializable pair of integers, start and end, describing a page range.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class PageRange implements Serializable {

    public int start;
    public int end;

    public PageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
