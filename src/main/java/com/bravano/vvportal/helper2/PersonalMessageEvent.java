package com.bravano.vvportal.helper2;

// EventBus: the answer of getMessage (ServiceWorker), the JSON body and what to do with it, or failure
public class PersonalMessageEvent {
    public final boolean success;
    public final String body;
    public final boolean autoDownload;
    public final int bookId;
    public final boolean alertIfPrivate;
    public final int requestCode;
    public final int downloadMode;

    public PersonalMessageEvent(boolean success, String body, boolean autoDownload, int bookId, boolean alertIfPrivate,
                                int requestCode, int downloadMode) {
        this.success = success;
        this.body = body;
        this.autoDownload = autoDownload;
        this.bookId = bookId;
        this.alertIfPrivate = alertIfPrivate;
        this.requestCode = requestCode;
        this.downloadMode = downloadMode;
    }

    public PersonalMessageEvent(boolean success, int bookId) {
        this(success, null, false, bookId, false, 0, 0);
    }
}
