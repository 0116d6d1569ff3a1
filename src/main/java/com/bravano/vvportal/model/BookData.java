package com.bravano.vvportal.model;

import java.io.Serializable;

// a news / web-url item of a series or channel; -10086 marks a value the server did not send
public class BookData implements Serializable {
    public int id;
    public int seriesId;
    public String title;
    public String summary;
    public int webOrder;
    public int serviceType;
    public int serviceId;
    public int type;
    public int itemType;
    public int extend;
    public String url;
    public String imageUrl;
    public boolean praised;
    public String webFrom;
    public int upCount;
    public long startTime;
    public String startTimeStr;
    public long endTime;
    public String endTimeStr;
    public int showTitle;
    public int showPraise;
    public int showComment;
    public int showShare;
    public int imagePosition;
    public int commentCount;
    public int shareCount;
    public String journalImgUrl;
    public long createTime;
    public int bookId;
    public String bgmUrl;

    public BookData(int id, int seriesId, String title, String summary, int webOrder, int serviceType, int serviceId,
                    int type, int itemType, int extend, String url, String imageUrl, boolean praised, String webFrom,
                    int upCount, long startTime, String startTimeStr, long endTime, String endTimeStr, int showTitle,
                    int showPraise, int showComment, int showShare, int imagePosition, int commentCount,
                    int shareCount, String journalImgUrl, long createTime, int bookId, String bgmUrl) {
        this.id = id;
        this.seriesId = seriesId;
        this.title = title;
        this.summary = summary;
        this.webOrder = webOrder;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.type = type;
        this.itemType = itemType;
        this.extend = extend;
        this.url = url;
        this.imageUrl = imageUrl;
        this.praised = praised;
        this.webFrom = webFrom;
        this.upCount = upCount;
        this.startTime = startTime;
        this.startTimeStr = startTimeStr;
        this.endTime = endTime;
        this.endTimeStr = endTimeStr;
        this.showTitle = showTitle;
        this.showPraise = showPraise;
        this.showComment = showComment;
        this.showShare = showShare;
        this.imagePosition = imagePosition;
        this.commentCount = commentCount;
        this.shareCount = shareCount;
        this.journalImgUrl = journalImgUrl;
        this.createTime = createTime;
        this.bookId = bookId;
        this.bgmUrl = bgmUrl;
    }

    // a news item (service type 6) of news type 1, the default, links to its own news url; other types open the access url
    public static boolean usesNewsUrl(int type) {
        return type == 1;
    }
}
