package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's bookmark table: a page marked (2) or unmarked (1) in a book. */
public class BookmarkRecord extends StatisticRecord {

    public BookmarkRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, long serialNo, int pageNo, int actionStatus) {
        super(openAppId, userId, actionTime, targetCompanyId, bookId, serialNo, pageNo, actionStatus);
    }
}
