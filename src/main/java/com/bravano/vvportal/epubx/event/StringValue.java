package com.bravano.vvportal.epubx.event;

/**
 * Event carrying one string. The constructor may replace the default with null.
 */
public class StringValue {

    private String value = "";

    public StringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
