package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's open_close_book table: a book opened (1) or closed (0) (pageIndex holds is_purchase). */
public class OpenCloseBookRecord extends StatisticRecord {
    public int openOrClose;

    public OpenCloseBookRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, long serialNo, int pageNo, int isPurchase, int openOrClose) {
        super(openAppId, userId, actionTime, targetCompanyId, bookId, serialNo, pageNo, isPurchase);
        this.openOrClose = openOrClose;
    }
}
