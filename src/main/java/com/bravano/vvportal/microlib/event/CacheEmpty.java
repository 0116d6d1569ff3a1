/*
 * A class with no fields; receivers can tell it apart only by its type.
 */
package com.bravano.vvportal.microlib.event;

public class CacheEmpty {

    public CacheEmpty() {
    }

}
