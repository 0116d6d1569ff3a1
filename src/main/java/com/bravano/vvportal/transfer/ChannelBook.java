package com.bravano.vvportal.transfer;

import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Section;

/**
 * Pairs a Channel with a Section; the channel field can be reassigned, but the section field is
 * final.
 */
public class ChannelBook {
    public Channel channel;
    public final Section book;

    public ChannelBook(Channel channel, Section book) {
        this.channel = channel;
        this.book = book;
    }
}
