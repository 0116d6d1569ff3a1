/*
 * Mutable record of one book's settings and URLs held in thirty public fields. The constructor
 * fills all of them in one call, and toString prints all of them. No field is checked or
 * converted. equals and hashCode are not overridden, so two instances are equal only when they are
 * the same object.
 */
package com.bravano.vvportal.viewer.pdf.model;

public class BookInfo {

    public int bookPage;
    public int bookFreePage;
    public long bookSize;
    public int bookWidth;
    public int bookHeight;
    public int bookBGM;
    /**
     * Start and end are kept as Strings; nothing here parses them.
     */
    public String bookBgmStart;
    public String bookBgmEnd;
    public int bookBgmLoop;
    public int pageBgmLoop;
    public int bookDisplay;
    public int bookMenuVisible;
    /**
     * These URLs, like every String field here, are stored exactly as given and may be null.
     */
    public String bookBigZipUrl;
    public String bookBigPdfUrl;
    public String bookBigPdfMapUrl;
    public String bookBigAuthUrl;
    public String bookBigAuthMapUrl;
    /**
     * Set from the constructor's second-to-last argument.
     */
    public long bookAuthTs;
    /**
     * Declared partway down the list but passed first to the constructor.
     */
    public int bookId;
    public String bookFileUrl;
    public String bookFontUrl;
    public int bookType;
    public long bookUpdateTime;
    public String bookFirstPdfUrl;
    public int questionTextSize;
    /**
     * These layout and playback codes are raw ints with no range check.
     */
    public int bookOrientation;
    public int bookTypeSetting;
    public int bookPageShowType;
    public int pptPageShowType;
    public int bgmPlayStatus;

    /**
     * Argument order differs from field order. bookId leads, bookFontUrl comes before bookFileUrl,
     * bookFirstPdfUrl sits between bookBigPdfUrl and bookBigPdfMapUrl, and bookAuthTs then
     * questionTextSize close the list. Many neighbouring arguments share a type, so swapping two
     * Strings or two ints still compiles. Callers must follow this order exactly.
     */
    public BookInfo(int bookId, int bookPage, int bookFreePage, long bookSize, int bookWidth, int bookHeight, int bookBGM, String bookBgmStart, String bookBgmEnd, int bookBgmLoop, int pageBgmLoop, int bookDisplay, int bookMenuVisible, String bookFontUrl, String bookFileUrl, int bookType, long bookUpdateTime, String bookBigZipUrl, String bookBigPdfUrl, String bookFirstPdfUrl, String bookBigPdfMapUrl, String bookBigAuthUrl, String bookBigAuthMapUrl, int bookOrientation, int bookTypeSetting, int bookPageShowType, int pptPageShowType, int bgmPlayStatus, long bookAuthTs, int questionTextSize) {
        this.bookId = bookId;
        this.bookPage = bookPage;
        this.bookFreePage = bookFreePage;
        this.bookSize = bookSize;
        this.bookWidth = bookWidth;
        this.bookHeight = bookHeight;
        this.bookBGM = bookBGM;
        this.bookBgmStart = bookBgmStart;
        this.bookBgmEnd = bookBgmEnd;
        this.bookBgmLoop = bookBgmLoop;
        this.pageBgmLoop = pageBgmLoop;
        this.bookDisplay = bookDisplay;
        this.bookMenuVisible = bookMenuVisible;
        this.bookFontUrl = bookFontUrl;
        this.bookFileUrl = bookFileUrl;
        this.bookType = bookType;
        this.bookUpdateTime = bookUpdateTime;
        this.bookBigZipUrl = bookBigZipUrl;
        this.bookBigPdfUrl = bookBigPdfUrl;
        this.bookFirstPdfUrl = bookFirstPdfUrl;
        this.bookBigPdfMapUrl = bookBigPdfMapUrl;
        this.bookBigAuthUrl = bookBigAuthUrl;
        this.bookBigAuthMapUrl = bookBigAuthMapUrl;
        this.bookOrientation = bookOrientation;
        this.bookTypeSetting = bookTypeSetting;
        this.bookPageShowType = bookPageShowType;
        this.pptPageShowType = pptPageShowType;
        this.bgmPlayStatus = bgmPlayStatus;
        this.bookAuthTs = bookAuthTs;
        this.questionTextSize = questionTextSize;
    }

    @Override
    public String toString() {
        // Lists all thirty fields, starting with bookFirstPdfUrl. String values are wrapped in
        // single quotes, and a null one prints as 'null'.
        return "BookInfo{" +
                "bookFirstPdfUrl='" + bookFirstPdfUrl + '\'' +
                ", bookId=" + bookId +
                ", bookPage=" + bookPage +
                ", bookFreePage=" + bookFreePage +
                ", bookSize=" + bookSize +
                ", bookWidth=" + bookWidth +
                ", bookHeight=" + bookHeight +
                ", bookBGM=" + bookBGM +
                ", bookBgmStart='" + bookBgmStart + '\'' +
                ", bookBgmEnd='" + bookBgmEnd + '\'' +
                ", bookBgmLoop=" + bookBgmLoop +
                ", pageBgmLoop=" + pageBgmLoop +
                ", bookDisplay=" + bookDisplay +
                ", bookMenuVisible=" + bookMenuVisible +
                ", bookBigZipUrl='" + bookBigZipUrl + '\'' +
                ", bookBigPdfUrl='" + bookBigPdfUrl + '\'' +
                ", bookBigPdfMapUrl='" + bookBigPdfMapUrl + '\'' +
                ", bookBigAuthUrl='" + bookBigAuthUrl + '\'' +
                ", bookBigAuthMapUrl='" + bookBigAuthMapUrl + '\'' +
                ", bookOrientation=" + bookOrientation +
                ", bookTypeSetting=" + bookTypeSetting +
                ", bookPageShowType=" + bookPageShowType +
                ", pptPageShowType=" + pptPageShowType +
                ", bgmPlayStatus=" + bgmPlayStatus +
                ", bookAuthTs=" + bookAuthTs +
                ", bookFileUrl='" + bookFileUrl + '\'' +
                ", bookFontUrl='" + bookFontUrl + '\'' +
                ", bookType=" + bookType +
                ", bookUpdateTime=" + bookUpdateTime +
                ", questionTextSize=" + questionTextSize +
                '}';
    }
}
