/*
 * A plain holder for a start page, end page and page count, set together with no range checks.
 */
package com.bravano.vvportal.loading.model;

public class PageSpan {

    public int startPage;
    public int endPage;
    public int pageCount;

    public PageSpan(int startPage, int endPage, int pageCount) {
        this.startPage = startPage;
        this.endPage = endPage;
        this.pageCount = pageCount;
    }
}
