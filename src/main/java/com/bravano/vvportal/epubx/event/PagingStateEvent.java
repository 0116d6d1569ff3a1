package com.bravano.vvportal.epubx.event;

// Media in the chapters: 1 pause (reader paused), 2 resume, 3 the chapter shown changed.
public class PagingStateEvent {

    private int state;
    private int page;

    public PagingStateEvent(int state, int page) {
        this.state = state;
        this.page = page;
    }

    public int getState() {
        return state;
    }

    public int getPage() {
        return page;
    }
}
