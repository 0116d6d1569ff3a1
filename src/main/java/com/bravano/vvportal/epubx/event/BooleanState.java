/*
 * Holds one boolean, set once in the constructor.
 */
package com.bravano.vvportal.epubx.event;

public class BooleanState {

    private boolean value = false;

    public BooleanState(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

}
