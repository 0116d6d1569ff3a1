package com.bravano.vvportal.viewer.pdf.state;

/**
 * A simple mutable boolean wrapper.
 */
public class BooleanFlag {

    /**
     * Public and unsynchronized. Anyone holding the reference writes it directly.
     */
    public boolean enabled;

    public BooleanFlag(boolean initialState) {
        this.enabled = initialState;
    }
}
