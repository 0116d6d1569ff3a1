/*
 * Mutable holder of a page count and two flags, each set directly from the constructor.
 */
package com.bravano.vvportal.viewer.pdf.state;

/**
 * PDF 阅读器页面状态的轻量级数据持有者。
 */
public class PageState {

    public int count;
    public boolean loading;
    public boolean ready;

    public PageState(int pageCount, boolean isLoading, boolean isReady) {
        this.count = pageCount;
        this.loading = isLoading;
        this.ready = isReady;
    }
}
