package com.bravano.vvportal.net;

import a.a.d.d;

// Passes an emitted error on to the callback.
final class ThrowableForwarderD implements d {

    private final ResponseCallback callback;

    private ThrowableForwarderD(ResponseCallback callback) {
        this.callback = callback;
    }

    static d create(ResponseCallback callback) {
        return new ThrowableForwarderD(callback);
    }

    @Override
    public void a(Object throwable) {
        callback.onError((Throwable) throwable);
    }
}
