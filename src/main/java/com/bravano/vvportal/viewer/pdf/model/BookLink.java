package com.bravano.vvportal.viewer.pdf.model;

import java.io.Serializable;

/**
 * A link of a PDF book page as the server sends it (positions in millionths of the page), stored in book_link.
 */
public class BookLink implements Serializable {
    private final int linkId;
    private final int bookId;
    private final int page;
    private final int posX;
    private final int posY;
    private final int posW;
    private final int posH;
    private final int imageShowIcon;
    private final int showType;
    private final int eventType;
    private final String showValue;
    private final String eventValue;
    private final String showFontColor;
    private final int showFontSize;
    private final String eventFontColor;
    private final int eventFontSize;
    private final int audioOrder;

    public BookLink(int linkId, int bookId, int page, int posX, int posY, int posW, int posH, int imageShowIcon, int showType, int eventType, String showValue, String eventValue, String showFontColor, int showFontSize, String eventFontColor, int eventFontSize, int audioOrder) {
        this.linkId = linkId;
        this.bookId = bookId;
        this.page = page;
        this.posX = posX;
        this.posY = posY;
        this.posW = posW;
        this.posH = posH;
        this.imageShowIcon = imageShowIcon;
        this.showType = showType;
        this.eventType = eventType;
        this.showValue = showValue;
        this.eventValue = eventValue;
        this.showFontColor = showFontColor;
        this.showFontSize = showFontSize;
        this.eventFontColor = eventFontColor;
        this.eventFontSize = eventFontSize;
        this.audioOrder = audioOrder;
    }

    /** A page's link as far as its media value goes (the media files a page needs). */
    public BookLink(int page, String showValue) {
        this(0, 0, page, 0, 0, 0, 0, 0, 0, 0, showValue, null, null, 0, null, 0, 0);
    }

    public int getLinkId() {
        return linkId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosW() {
        return posW;
    }

    public int getPosH() {
        return posH;
    }

    public int getImageShowIcon() {
        return imageShowIcon;
    }

    public int getShowType() {
        return showType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getEventValue() {
        return eventValue;
    }

    public String getShowFontColor() {
        return showFontColor;
    }

    public int getShowFontSize() {
        return showFontSize;
    }

    public String getEventFontColor() {
        return eventFontColor;
    }

    public int getEventFontSize() {
        return eventFontSize;
    }

    public int getAudioOrder() {
        return audioOrder;
    }
}
