/*
 * A second class with no fields; only its type sets it apart from the other events.
 */
package com.bravano.vvportal.microlib.event;

public class CacheMarker {

    public CacheMarker() {
    }

}
