package com.bravano.vvportal.model;

import java.io.Serializable;

// a priced, time-limited offer for an item (book or series) and the member's purchase of it
public class PeriodGoods implements Serializable {
    public int id;
    public int itemId;
    public int itemType;
    // 0 free, 1 a number of days, 2 a fixed period
    public int status;
    public int days;
    public long startTime;
    public long endTime;
    public int isActive;
    public long discountStart;
    public long discountEnd;
    public double discountPrice;
    public double curPrice;
    public double oriPrice;
    public int buyState;
    public long buyTime;
    public long buyStartTime;
    public long buyExpirationTime;
    public boolean enable;

    public PeriodGoods(int id, int itemId, int itemType, int status, int days, long startTime, long endTime,
                       int isActive, long discountStart, long discountEnd, double discountPrice, double curPrice,
                       double oriPrice, int buyState, long buyTime, long buyStartTime, long buyExpirationTime,
                       boolean enable) {
        this.id = id;
        this.itemId = itemId;
        this.itemType = itemType;
        this.status = status;
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isActive = isActive;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.buyState = buyState;
        this.buyTime = buyTime;
        this.buyStartTime = buyStartTime;
        this.buyExpirationTime = buyExpirationTime;
        this.enable = enable;
    }
}
