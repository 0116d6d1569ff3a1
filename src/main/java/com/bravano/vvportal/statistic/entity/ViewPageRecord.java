package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's view_page table: a page of a book viewed (pageCount holds is_purchase, pageIndex the page). */
public class ViewPageRecord extends StatisticRecord {

    public ViewPageRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, long serialNo, int isPurchase, int pageNo) {
        super(openAppId, userId, actionTime, targetCompanyId, bookId, serialNo, isPurchase, pageNo);
    }
}
