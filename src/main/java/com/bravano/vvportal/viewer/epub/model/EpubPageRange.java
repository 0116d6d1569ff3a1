/*
 * Range of pages from startPage to endPage within one EPUB section, together with that section's
 * page count.
 */
package com.bravano.vvportal.viewer.epub.model;

public class EpubPageRange {
    public int section;
    public int startPage;
    public int endPage;
    public int pageCount;

    public EpubPageRange(int section, int startPage, int endPage, int pageCount) {
        this.section = section;
        this.startPage = startPage;
        this.endPage = endPage;
        this.pageCount = pageCount;
    }
}
