/*
 * An event carrying a loaded flag and a private count from the constructor. Its entry and index
 * fields start as null and zero until assigned directly.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.CacheEntry;

public class CacheRequest {

    public boolean loaded;
    private int count;
    public CacheEntry entry;
    public int index;

    public CacheRequest(boolean loaded, int count) {
        this.loaded = loaded;
        this.count = count;
    }
}
