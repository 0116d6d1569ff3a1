package com.bravano.vvportal.viewer.pdf.model;

import java.io.Serializable;

/**
 * The background music of a PDF book page: the media and its start and end, stored in book_page_bgm.
 */
public class BgmInfo implements Serializable {
    private final int bgmId;
    private final int bookId;
    private final int mediaId;
    private final String start;
    private final String end;
    private final int bookPage;

    public BgmInfo(int bgmId, int bookId, int mediaId, String start, String end, int bookPage) {
        this.bgmId = bgmId;
        this.bookId = bookId;
        this.mediaId = mediaId;
        this.start = start;
        this.end = end;
        this.bookPage = bookPage;
    }

    public int getBgmId() {
        return bgmId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getBookPage() {
        return bookPage;
    }
}
