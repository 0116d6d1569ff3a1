/*
 * An event identifying its source either by a string name or by a CacheKey. Each constructor sets
 * one of these and leaves the other null.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.CacheKey;

public class CacheSource {

    public String name;
    public CacheKey key;

    public CacheSource(String name) {
        this.name = name;
    }

    public CacheSource(CacheKey key) {
        this.key = key;
    }
}
