package com.bravano.vvportal.model;

import java.io.Serializable;

// an inbox message; accessory type 1 (book) or 2 (series) attaches an item, optionally with bought period goods
public class Message2 implements Serializable {
    public int id;
    public String content;
    public String title;
    public long time;
    public int accessoryType;
    public String accessoryContent;
    public String accessory;
    public BaseItem item;
    // 1 unread, 2 read
    public int readStatus;
    public int memberId;
    public int memberType;
    public PeriodGoods periodGoods;

    public Message2(int id, String content, String title, long time, int accessoryType, String accessoryContent,
                    String accessory, BaseItem item, int readStatus, int memberId, int memberType,
                    PeriodGoods periodGoods) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.time = time;
        this.accessoryType = accessoryType;
        this.accessoryContent = accessoryContent;
        this.accessory = accessory;
        this.item = item;
        this.readStatus = readStatus;
        this.memberId = memberId;
        this.memberType = memberType;
        this.periodGoods = periodGoods;
    }
}
