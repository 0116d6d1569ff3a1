package com.bravano.vvportal.viewer.epub.model;

public class EpubPageData {
    public int sectionNo;
    public int pageNo;
    public int pageSumInSection;
    public int pageOffset;

    public void setPosition(int sectionNo, int pageNo, int pageSumInSection) {
        this.sectionNo = sectionNo;
        this.pageNo = pageNo;
        this.pageSumInSection = pageSumInSection;
    }

    public void setPositionWithOffset(int sectionNo, int pageNo, int pageSumInSection, int pageOffset) {
        this.sectionNo = sectionNo;
        this.pageNo = pageNo;
        this.pageSumInSection = pageSumInSection;
        this.pageOffset = pageOffset;
    }

    public void copyFrom(EpubPageData data) {
        if (data == null) {
            return;
        }
        sectionNo = data.sectionNo;
        pageNo = data.pageNo;
        pageSumInSection = data.pageSumInSection;
    }

    public boolean isUnset() {
        return sectionNo < 1 || pageNo < 1 || pageSumInSection < 1;
    }

    @Override
    public String toString() {
        return "EpubPageData{" +
                "sectionNo=" + sectionNo +
                ", pageNo=" + pageNo +
                ", pageSumInSection=" + pageSumInSection +
                '}';
    }
}
