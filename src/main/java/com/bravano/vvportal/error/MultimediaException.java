/*
 * Checked exception for multimedia failures, carrying a default or caller-supplied detail message.
 */
package com.bravano.vvportal.error;

public class MultimediaException extends Exception {
    public MultimediaException() {
        super("multimedia error");
    }

    public MultimediaException(String detailMessage) {
        super(detailMessage);
    }

}
