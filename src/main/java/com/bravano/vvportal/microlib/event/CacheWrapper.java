/*
 * An event that wraps the single CacheEntry handed to its constructor.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.CacheEntry;

public class CacheWrapper {

    public CacheEntry entry;

    public CacheWrapper(CacheEntry entry) {
        this.entry = entry;
    }
}
