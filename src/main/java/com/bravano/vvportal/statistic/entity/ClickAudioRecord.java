package com.bravano.vvportal.statistic.entity;

/** A row of statistic.db's click_audio table: an audio of a book page played. */
public class ClickAudioRecord extends StatisticRecord {
    public int itemType;

    public ClickAudioRecord(String openAppId, int userId, long actionTime, int targetCompanyId, int bookId, long serialNo, int pageNo, int mediaId, int bookItemType) {
        super(openAppId, userId, actionTime, targetCompanyId, bookId, serialNo, pageNo, mediaId);
        this.itemType = bookItemType;
    }
}
