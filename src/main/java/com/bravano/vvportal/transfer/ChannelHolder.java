/*
 * Holds one Channel in a public, reassignable field set by the constructor.
 */
package com.bravano.vvportal.transfer;

import com.bravano.vvportal.model.Channel;

public class ChannelHolder {

    public Channel channel;

    public ChannelHolder(Channel channel) {
        this.channel = channel;
    }
}
