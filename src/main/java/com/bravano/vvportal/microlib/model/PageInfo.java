package com.bravano.vvportal.microlib.model;

public class PageInfo {

    public int pageId;
    public String pageName;
    public int pageIndex;
    public long createTime;
    public int pageType;
    public int pageSize;
    public int status;
    public int flags;

    public PageInfo(int pageId, String pageName, int pageIndex, long createTime, int pageType, int pageSize, int status,
                    int flags) {
        this.flags = flags;
        this.status = status;
        this.pageId = pageId;
        this.pageName = pageName;
        this.pageIndex = pageIndex;
        this.createTime = createTime;
        this.pageType = pageType;
        this.pageSize = pageSize;
    }
}
