/*
 * Mutable position in an EPUB: section number, page within it, the section's page count and a page
 * offset. Values are treated as 1-based.
 */
package com.bravano.vvportal.viewer.epub.model;

public class EpubPageData {
    public int section;
    public int page;
    public int pageCount;
    public int pageOffset;

    public void set(int section, int page, int pageCount) {
        this.section = section;
        this.page = page;
        this.pageCount = pageCount;
    }

    public void setPositionWithOffset(int section, int page, int pageCount, int pageOffset) {
        this.section = section;
        this.page = page;
        this.pageCount = pageCount;
        this.pageOffset = pageOffset;
    }

    /**
     * Copies section, page and pageCount only; pageOffset is left as it is, and a null source
     * changes nothing.
     */
    public void copyFrom(EpubPageData data) {
        if (data == null) {
            return;
        }
        section = data.section;
        page = data.page;
        pageCount = data.pageCount;
    }

    /**
     * Any field below 1 counts as empty, so section 0 or pageCount 0 means there is no valid
     * position.
     */
    public boolean isEmpty() {
        return section < 1 || page < 1 || pageCount < 1;
    }

    @Override
    public String toString() {
        return "EpubPageData{" +
                "section=" + section +
                ", page=" + page +
                ", pageCount=" + pageCount +
                '}';
    }
}
