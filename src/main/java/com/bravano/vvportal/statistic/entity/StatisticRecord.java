/*
 * Mutable record of one statistics event: an action name with type, timestamp, sequence, code and
 * duration, plus page count and page index, all set together by the single constructor and exposed
 * as public fields.
 */
package com.bravano.vvportal.statistic.entity;

public class StatisticRecord {
    public String action;
    public int type;
    public long timestamp;
    public int sequence;
    public int code;
    public long duration;

    public int pageCount;
    public int pageIndex;

    public StatisticRecord(String action, int type, long timestamp, int sequence, int code, long duration, int pageCount, int pageIndex) {
        this.action = action;
        this.type = type;
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.code = code;
        this.duration = duration;

        this.pageCount = pageCount;
        this.pageIndex = pageIndex;
    }
}
