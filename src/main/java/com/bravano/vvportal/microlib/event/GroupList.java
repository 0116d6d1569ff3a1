/*
 * An event carrying a ready flag and a private limit from the constructor. The index and the
 * groups list stay zero and null until they are assigned.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.ChannelInfo;

import java.util.List;

public class GroupList {

    public boolean ready;
    public int index;
    public List<ChannelInfo> groups;
    private int limit;

    public GroupList(boolean ready, int limit) {
        this.ready = ready;
        this.limit = limit;
    }
}
