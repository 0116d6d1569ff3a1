/*
 * IOException subtype for an unmounted SD card, so IOException handlers also catch it.
 */
package com.bravano.vvportal.error;

import java.io.IOException;

public class SdCardNotMountedException extends IOException {
    public SdCardNotMountedException() {
        super("sd card is not mount");
    }
}
