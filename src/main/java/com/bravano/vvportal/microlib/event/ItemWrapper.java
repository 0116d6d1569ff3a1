/*
 * An event that wraps the one ChannelInfo item passed to its constructor.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.model.ChannelInfo;

public class ItemWrapper {

    public ChannelInfo item;

    public ItemWrapper(ChannelInfo item) {
        this.item = item;
    }
}
