/*
 * Wraps one int in a public final field, set once at construction.
 */
package com.bravano.vvportal.holder;

public class IntHolder {
    public final int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
