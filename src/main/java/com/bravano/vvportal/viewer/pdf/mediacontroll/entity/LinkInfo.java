package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

import java.io.Serializable;

/**
 * A book's display style for one link type: shown or not, border and fill colours and opacities, blink count.
 */
public class LinkInfo implements Serializable {
    private final int bookId;
    private final int linkType;
    private final int display;
    private final String borderColor;
    private final String fillColor;
    private final int borderOpacity;
    private final int fillOpacity;
    private final int blink;

    public LinkInfo(int bookId, int linkType, int display, String borderColor, String fillColor,
                    int borderOpacity, int fillOpacity, int blink) {
        this.bookId = bookId;
        this.linkType = linkType;
        this.display = display;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderOpacity = borderOpacity;
        this.fillOpacity = fillOpacity;
        this.blink = blink;
    }

    public int getBookId() {
        return bookId;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getDisplay() {
        return display;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getBorderOpacity() {
        return borderOpacity;
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    public int getBlink() {
        return blink;
    }

    public int getBlinkCount() {
        return blink;
    }
}
