package com.bravano.vvportal.net;

import a.a.d.d;

// Passes an emitted error on to the callback.
final class ThrowableForwarderB implements d {

    private final ResponseCallback callback;

    private ThrowableForwarderB(ResponseCallback callback) {
        this.callback = callback;
    }

    static d create(ResponseCallback callback) {
        return new ThrowableForwarderB(callback);
    }

    @Override
    public void a(Object throwable) {
        callback.onError((Throwable) throwable);
    }
}
