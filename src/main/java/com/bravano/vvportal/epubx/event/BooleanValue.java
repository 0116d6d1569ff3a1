package com.bravano.vvportal.epubx.event;

public class BooleanValue {

    private boolean value = false;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

}
