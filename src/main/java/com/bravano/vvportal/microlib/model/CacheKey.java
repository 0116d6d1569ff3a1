package com.bravano.vvportal.microlib.model;

import java.io.Serializable;

/**
 * A component of a micro library channel (table component), e.g. the search box with its placeholder and scope.
 */
public class CacheKey implements Serializable {

    public int componentId;
    public String componentIdentify;
    public String componentName;
    public String componentComment;
    public String componentPlaceHolder;
    public int componentType;
    public int searchType;
    public String searchScope;
    public String searchConfig;
    public long createTime;
    public long updateTime;
    public int libraryId;
    public int companyId;
    public int channelId;
    public int groupId;
    public int groupOrder;
    public String channelCoverUrl;

    public CacheKey(int componentId, String componentIdentify, String componentName, String componentComment,
                    String componentPlaceHolder, int componentType, int searchType, String searchScope,
                    String searchConfig, long createTime, long updateTime, int libraryId, int companyId,
                    int channelId, int groupId, int groupOrder, String channelCoverUrl) {
        this.componentId = componentId;
        this.componentIdentify = componentIdentify;
        this.componentName = componentName;
        this.componentComment = componentComment;
        this.componentPlaceHolder = componentPlaceHolder;
        this.componentType = componentType;
        this.searchType = searchType;
        this.searchScope = searchScope;
        this.searchConfig = searchConfig;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.libraryId = libraryId;
        this.companyId = companyId;
        this.channelId = channelId;
        this.groupId = groupId;
        this.groupOrder = groupOrder;
        this.channelCoverUrl = channelCoverUrl;
    }
}
