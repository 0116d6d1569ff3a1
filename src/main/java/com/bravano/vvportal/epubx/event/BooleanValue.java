/*
 * Holds a boolean in its own field and in BooleanState; both getters return the constructor value.
 */
package com.bravano.vvportal.epubx.event;

public class BooleanValue extends BooleanState {

    private boolean value = false;

    public BooleanValue(boolean value) {
        super(value);
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

}
