package com.bravano.vvportal.microlib.model;

import android.text.SpannableStringBuilder;

import com.bravano.vvportal.helper.FontSizeCalculator;

import java.io.Serializable;
import java.util.List;

public class ChannelInfo implements Serializable {

    public int channelId;
    public String channelName;
    public int channelType;
    public String appIdentifier;
    public String companyIdentifier;
    public int appId;
    public int location;
    public int showType;
    public int showInClient;
    public long createTime;
    public long updateTime;
    public int pageLineCount;
    public int topSplitPhone;
    public int insideSplitPhone;
    public int layoutType;
    public List<ChannelItem> items;

    public SpannableStringBuilder titleSpan;
    public SpannableStringBuilder subtitleSpan;

    public ChannelInfo(int channelId, String channelName, int channelType, String appIdentifier, String companyIdentifier,
                       int appId, int location, int showType, int showInClient, long createTime, long updateTime,
                       int pageLineCount, int topSplitPhone, int insideSplitPhone, int viewCount,
                       int layoutType, List<ChannelItem> items) {
        this.items = items;
        this.layoutType = layoutType;
        this.channelId = channelId;
        this.channelName = channelName;
        this.channelType = channelType;
        this.appIdentifier = appIdentifier;
        this.companyIdentifier = companyIdentifier;
        this.appId = appId;
        this.location = location;
        this.showType = showType;
        this.showInClient = showInClient;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.pageLineCount = pageLineCount;
        this.topSplitPhone = topSplitPhone;
        this.insideSplitPhone = insideSplitPhone;
        this.viewCount = viewCount;
    }

    public int viewCount;

    public ChannelItem getTypeTwoItem() {
        if (FontSizeCalculator.isNotEmpty(items)) {
            for (ChannelItem item : items) {
                if (item.type == 2) {
                    return item;
                }
            }
        }

        return null;
    }
}
