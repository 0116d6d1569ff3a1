/*
 * Holds an int count behind a getter; it defaults to 0.
 */
package com.bravano.vvportal.epubx.event;

public class CountHolder {

    private int count;

    public int getCount() {
        return count;
    }
}
