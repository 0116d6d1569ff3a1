package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's share table: a page of a book shared. */
public class ShareRecord extends StatisticRecord {

    public ShareRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, long serialNo, int pageNo, int shareId) {
        super(openAppId, userId, actionTime, targetCompanyId, bookId, serialNo, pageNo, shareId);
    }
}
