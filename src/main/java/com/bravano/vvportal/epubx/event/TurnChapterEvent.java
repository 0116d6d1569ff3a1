package com.bravano.vvportal.epubx.event;

// Turning past the first or last page of chapter pageNo: direction 1 next, 2 previous;
// trigger 1 stops the pager's own swiping while the reader turns.
public class TurnChapterEvent {

    private int pageNo;
    private int direction;
    private int trigger;

    public TurnChapterEvent(int pageNo, int direction, int trigger) {
        this.pageNo = pageNo;
        this.direction = direction;
        this.trigger = trigger;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getDirection() {
        return direction;
    }

    public int getTrigger() {
        return trigger;
    }
}
