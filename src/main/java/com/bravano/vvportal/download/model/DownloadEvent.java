package com.bravano.vvportal.download.model;

/**
 * EventBus notice of a book's download: state 1 start, 2 stop or error, 3 progress, 4 done.
 */
public class DownloadEvent {
    public int state;
    public int bookId;
    public int progress;

    public DownloadEvent(int state, int bookId, int progress) {
        this.state = state;
        this.bookId = bookId;
        this.progress = progress;
    }
}
