/*
 * Pairs an int index with a String label; the only constructor overwrites both field initialisers.
 */
package com.bravano.vvportal.epubx.event;

public class LabelledIndex {

    private int index = 1;

    private String label = "";

    public LabelledIndex(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }
}
