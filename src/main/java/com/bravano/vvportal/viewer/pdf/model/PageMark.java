/*
 * Holds a title, page number, timestamp and duration. equals and hashCode use only pageNo, so a
 * HashSet keeps at most one mark per page.
 */
package com.bravano.vvportal.viewer.pdf.model;

public class PageMark {
    public String title;
    public int pageNo;
    public long timestamp;
    public long duration;

    public PageMark(String title, int pageNo, long timestamp, long duration) {
        this.title = title;
        this.pageNo = pageNo;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageMark pageMark = (PageMark) o;
        return pageNo == pageMark.pageNo;
    }

    @Override
    public int hashCode() {
        int result = pageNo;
        return result;
    }

    @Override
    public String toString() {
        // Prints only the page number with a trailing comma, e.g. "pageNo=12," for page 12.
        return "pageNo=" + pageNo + "," ;
    }
}
