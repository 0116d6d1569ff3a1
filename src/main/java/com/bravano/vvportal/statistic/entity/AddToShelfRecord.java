package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's add_to_shelf table: an item put on the bookshelf (code = target id, duration = target type). */
public class AddToShelfRecord extends StatisticRecord {

    public AddToShelfRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int targetId, int targetTypeId) {
        super(openAppId, userId, actionTime, targetCompanyId, targetId, targetTypeId, 0, 0);
    }
}
