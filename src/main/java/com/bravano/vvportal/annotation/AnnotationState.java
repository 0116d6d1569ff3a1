/*
 * Holds the first and last page numbers and ids; reset zeroes all four.
 */
package com.bravano.vvportal.annotation;

public class AnnotationState {

    public int firstPage;

    public int lastPage;

    public long firstId;

    public long lastId;

    public void reset() {
        firstId = 0;
        lastId = 0;
        firstPage = 0;
        lastPage = 0;
    }
}
