/*
 * Checked exception signalling that a font is not ready, with default or custom message.
 */
package com.bravano.vvportal.error;

public class FontNotPreparedException extends Exception {
    public FontNotPreparedException() {
        super("font not prepared");
    }

    public FontNotPreparedException(String detailMessage) {
        super(detailMessage);
    }
}
