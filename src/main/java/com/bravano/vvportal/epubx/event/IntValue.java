/*
 * Holds one int value, set by the constructor.
 */
package com.bravano.vvportal.epubx.event;

public class IntValue {

    private int value = 0;

    public IntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
