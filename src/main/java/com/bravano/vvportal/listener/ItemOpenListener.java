/*
 * Single callback carrying an opened item's channel and book ids, names, type and code, plus the
 * Channel itself.
 */
package com.bravano.vvportal.listener;

import com.bravano.vvportal.model.Channel;

public interface ItemOpenListener {
    void onItemOpened(int channelId, String channelName, int channelType, String channelCode, int bookId, String bookName, Channel channel);
}
