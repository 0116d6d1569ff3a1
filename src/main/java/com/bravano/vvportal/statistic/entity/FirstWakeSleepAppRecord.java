package com.bravano.vvportal.statistic.entity;

/**
 * A row of statistic.db's first_wake_sleep_app table: the first run after an install or update woke (1) or slept (0);
 * sequence holds open_or_close and code the version the app had before.
 */
public class FirstWakeSleepAppRecord {
    public String action;
    public int type;
    public long timestamp;
    public int sequence;
    public String code;

    public FirstWakeSleepAppRecord(String openAppId, int userId, long actionTime, int openOrClose, String oldVersion) {
        this.action = openAppId;
        this.type = userId;
        this.timestamp = actionTime;
        this.sequence = openOrClose;
        this.code = oldVersion;
    }
}
