/*
 * Wraps one String in a public final field set at construction; the constructor stores null
 * unchanged.
 */
package com.bravano.vvportal.holder;

public class StringHolder {
    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
