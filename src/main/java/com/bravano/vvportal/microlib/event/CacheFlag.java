/*
 * An event carrying a public enabled flag and a private activities count, both fixed by the
 * constructor.
 */
package com.bravano.vvportal.microlib.event;

public class CacheFlag {

    public boolean enabled;
    private int activities;

    public CacheFlag(boolean enabled, int activities) {
        this.enabled = enabled;
        this.activities = activities;
    }
}
