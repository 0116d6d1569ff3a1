/*
 * An event carrying a completion flag and a private total from the constructor, with a pages list
 * of Channel left null until assigned.
 */
package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.model.Channel;

import java.util.List;

public class PageList {

    public boolean complete;
    public List<Channel> pages;
    private int total;

    public PageList(boolean complete, int total) {
        this.complete = complete;
        this.total = total;
    }
}
