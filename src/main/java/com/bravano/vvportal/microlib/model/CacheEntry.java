package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/**
 * A group of the micro library (table micro_lib_group): shown in a library channel, holds the library items.
 */
public class CacheEntry implements Serializable {

    public int groupId;
    public String groupIdentify;
    public int libraryId;
    public String name;
    public String description;
    public int online;
    public int deleted;
    public long createTime;
    public long updateTime;
    public int filterType;
    public String param;
    public String coverUrl;
    public String coverPadXUrl;
    public String coverPadYUrl;
    public int companyId;
    public int channelId;
    public int groupOrder;
    public String channelCoverUrl;
    public String intr1;
    public String intr2;
    public List<ChannelInfo> items;

    public CacheEntry(int groupId, String groupIdentify, int libraryId, String name, String description, int online,
                      int deleted, long createTime, long updateTime, int filterType, String param, String coverUrl,
                      String coverPadXUrl, String coverPadYUrl, int companyId, int channelId, int groupOrder,
                      String channelCoverUrl, String intr1, String intr2, List<ChannelInfo> items) {
        this.groupId = groupId;
        this.groupIdentify = groupIdentify;
        this.libraryId = libraryId;
        this.name = name;
        this.description = description;
        this.online = online;
        this.deleted = deleted;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.filterType = filterType;
        this.param = param;
        this.coverUrl = coverUrl;
        this.coverPadXUrl = coverPadXUrl;
        this.coverPadYUrl = coverPadYUrl;
        this.companyId = companyId;
        this.channelId = channelId;
        this.groupOrder = groupOrder;
        this.channelCoverUrl = channelCoverUrl;
        this.intr1 = intr1;
        this.intr2 = intr2;
        this.items = items;
    }
}
