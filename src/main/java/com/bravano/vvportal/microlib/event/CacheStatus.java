/*
 * An event carrying a valid flag and a private status code from the constructor, with a public
 * item left null until assigned.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.ChannelInfo;

public class CacheStatus {

    public boolean valid;
    private int status;
    public ChannelInfo item;

    public CacheStatus(boolean valid, int status) {
        this.valid = valid;
        this.status = status;
    }
}
