package com.bravano.vvportal.helper2;

// EventBus: the answer of getSignedList (ServiceWorker), the JSON body or failure
public class SignedMessageEvent {
    public final boolean showNotification;
    public final int requestCode;
    public final boolean success;
    public final String body;

    public SignedMessageEvent(boolean showNotification, int requestCode, boolean success, String body) {
        this.showNotification = showNotification;
        this.requestCode = requestCode;
        this.success = success;
        this.body = body;
    }
}
