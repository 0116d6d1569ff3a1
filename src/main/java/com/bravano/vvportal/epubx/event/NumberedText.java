/*
 * Pairs an int index with a text string, both set once at construction.
 */
package com.bravano.vvportal.epubx.event;

public class NumberedText {

    private int index;
    private String text;

    public NumberedText(int index, String text) {
        this.index = index;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

}
