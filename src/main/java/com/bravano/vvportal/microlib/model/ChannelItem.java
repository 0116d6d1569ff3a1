/*
 * Serializable entry of a channel's contents, holding its id, parent id, order, type, cover URL
 * and title, all set by the constructor; ChannelInfo looks entries up by type.
 */
package com.bravano.vvportal.microlib.model;

import java.io.Serializable;

public class ChannelItem implements Serializable {

    public int itemId;
    public int parentId;
    public int order;
    public int type;
    public String coverUrl;
    public String title;

    public ChannelItem(int itemId, int parentId, int order, int type, String coverUrl, String title) {
        this.itemId = itemId;
        this.parentId = parentId;
        this.order = order;
        this.type = type;
        this.coverUrl = coverUrl;
        this.title = title;
    }
}
