package com.bravano.vvportal.viewer.epub.model;

public class EpubPageRange {
    public int sectionNo;
    public int pageNo;
    public int pageCount;
    public int pageOffset;

    public EpubPageRange(int sectionNo, int pageNo, int pageCount, int pageOffset) {
        this.sectionNo = sectionNo;
        this.pageNo = pageNo;
        this.pageCount = pageCount;
        this.pageOffset = pageOffset;
    }
}
