package com.bravano.vvportal.statistic.entity;

/**
 * A summed row of statistic.db's flow_download table: bytes downloaded for a book by a user
 * (code = book id, duration = book item type, pageCount = flow log type, pageIndex = size).
 */
public class FlowDownloadRecord {
    public String action;
    public int type;
    public long timestamp;
    public int sequence;
    public int code;
    public long duration;
    public int pageCount;
    public long pageIndex;

    public FlowDownloadRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, int bookItemType, int flowLogType, long size) {
        this.action = openAppId;
        this.type = userId;
        this.timestamp = actionTime;
        this.sequence = targetCompanyId;
        this.code = bookId;
        this.duration = bookItemType;
        this.pageCount = flowLogType;
        this.pageIndex = size;
    }
}
