package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's browse_detail table: a detail screen shown (code = target id, duration = target type). */
public class BrowseDetailRecord extends StatisticRecord {

    public BrowseDetailRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int targetId, int targetTypeId) {
        super(openAppId, userId, actionTime, targetCompanyId, targetId, targetTypeId, 0, 0);
    }
}
