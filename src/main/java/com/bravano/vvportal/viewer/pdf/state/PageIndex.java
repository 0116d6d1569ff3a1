package com.bravano.vvportal.viewer.pdf.state;

/**
 * A simple mutable int holder.
 */
public class PageIndex {

    /**
     * Public and unsynchronized. Anyone holding the reference writes it directly.
     */
    public int index;

    public PageIndex(int initialIndex) {
        this.index = initialIndex;
    }
}
