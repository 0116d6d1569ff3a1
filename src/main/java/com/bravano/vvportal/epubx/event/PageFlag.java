/*
 * Pairs a page number with an enabled flag, both fixed at construction.
 */
package com.bravano.vvportal.epubx.event;

public class PageFlag {

    private int page;
    private boolean enabled;

    public PageFlag(int page, boolean enabled) {
        this.page = page;
        this.enabled = enabled;
    }

    public int getPage() {
        return page;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
