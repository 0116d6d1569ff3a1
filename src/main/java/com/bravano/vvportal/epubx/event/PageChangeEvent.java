package com.bravano.vvportal.epubx.event;

// The reader turns to a chapter (pageNo, the pager item) and a page inside it (startPage) or an anchor.
public class PageChangeEvent {

    private int pageNo;
    private int startPage;
    private String anchor;
    private int totalPages;
    private int turnType;
    private boolean fromReader;
    private boolean animate;

    public PageChangeEvent(int pageNo, int startPage, String anchor, int totalPages, int turnType,
                           boolean fromReader, boolean animate) {
        this.pageNo = pageNo;
        this.startPage = startPage;
        this.anchor = anchor;
        this.totalPages = totalPages;
        this.turnType = turnType;
        this.fromReader = fromReader;
        this.animate = animate;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getStartPage() {
        return startPage;
    }

    public String getAnchor() {
        return anchor;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTurnType() {
        return turnType;
    }

    public boolean isFromReader() {
        return fromReader;
    }

    public boolean isAnimate() {
        return animate;
    }
}
