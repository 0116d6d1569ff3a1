package com.bravano.vvportal.epubx.event;

// A chapter page has laid out and shows one of its pages: the chapter (pageNo), its title, the page's
// number in the whole book (startIndex), and the page inside the chapter (groupStartPage of groupPageCount).
public class PageEvent {

    private int pageNo;
    private String title;
    private int startIndex;
    private int groupStartPage;
    private int groupPageCount;

    public PageEvent(int pageNo, String title, int startIndex, int groupStartPage, int groupPageCount) {
        this.pageNo = pageNo;
        this.title = title;
        this.startIndex = startIndex;
        this.groupStartPage = groupStartPage;
        this.groupPageCount = groupPageCount;
    }

    public int getPageNo() {
        return pageNo;
    }

    public String getTitle() {
        return title;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getGroupStartPage() {
        return groupStartPage;
    }

    public int getGroupPageCount() {
        return groupPageCount;
    }
}
