/*
 * Turns a ResponseCallback into an RxJava Consumer so that an observable's error reaches onError.
 * The static create method stands in for the private constructor.
 */
package com.bravano.vvportal.net;

import io.reactivex.functions.Consumer;

// Passes an emitted error on to the callback.
final class ThrowableForwarderB implements Consumer {

    private final ResponseCallback callback;

    private ThrowableForwarderB(ResponseCallback callback) {
        this.callback = callback;
    }

    static Consumer create(ResponseCallback callback) {
        return new ThrowableForwarderB(callback);
    }

    @Override
    public void accept(Object throwable) {
        // The raw Consumer receives an Object, so the cast throws ClassCastException for any value
        // that is not a Throwable.
        callback.onError((Throwable) throwable);
    }
}
