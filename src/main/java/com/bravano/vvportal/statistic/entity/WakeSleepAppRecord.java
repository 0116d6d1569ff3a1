package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's wake_sleep_app table: the app came to the foreground (1) or left it (0) (in sequence). */
public class WakeSleepAppRecord extends StatisticRecord {

    public WakeSleepAppRecord(String openAppId, int userId, long actionTime, int openOrClose) {
        super(openAppId, userId, actionTime, openOrClose, 0, 0, 0, 0);
    }
}
