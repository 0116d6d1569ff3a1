package com.bravano.vvportal.epubx.event;

// The page count of the whole book is known (totalPages); currentPage is the chapter shown.
public class PageOffsetEvent {

    private int currentPage;
    private int totalPages;

    public PageOffsetEvent(int currentPage, int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
