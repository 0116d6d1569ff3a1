package com.bravano.vvportal.net;

import a.a.d.d;

// Passes an emitted error on to the callback.
final class ThrowableForwarderA implements d {

    private final ResponseCallback callback;

    private ThrowableForwarderA(ResponseCallback callback) {
        this.callback = callback;
    }

    static d create(ResponseCallback callback) {
        return new ThrowableForwarderA(callback);
    }

    @Override
    public void a(Object throwable) {
        callback.onError((Throwable) throwable);
    }

}
