package com.bravano.vvportal.epubx.activity.model;

// A place in the book: the chapter (pageNo, the pager item), a page in it (startPage; 0 = its first page)
// and the chapter's end page or page count (endPage), or an anchor inside the chapter.
public class PagePosition {

    private int pageNo;
    private int startPage;
    private int endPage;
    private String anchor = "";

    public PagePosition() {
    }

    public PagePosition(int pageNo, int startPage, int endPage) {
        set(pageNo, startPage, endPage);
    }

    public PagePosition(int pageNo, int startPage) {
        this.pageNo = pageNo;
        this.startPage = startPage;
    }

    public PagePosition(int pageNo, String anchor) {
        setAnchor(pageNo, anchor);
    }

    public void set(int pageNo, int startPage, int endPage) {
        this.pageNo = pageNo;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getStartPage() {
        return startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(int pageNo, String anchor) {
        this.pageNo = pageNo;
        this.anchor = anchor;
    }

    public boolean isInvalid() {
        return pageNo < 1 || startPage < 0;
    }

    // two-page spreads show odd pages on the left: move to the right page of the spread
    public void shiftToRight() {
        startPage++;
    }

    // back to the left page of the spread
    public void shiftToLeft() {
        if (startPage > 1) {
            startPage--;
        }
    }
}
