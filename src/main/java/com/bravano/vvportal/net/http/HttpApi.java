/*
 * Wraps HttpTransport's blocking calls in RxJava Observables. The network call runs only when
 * something subscribes, on the subscribing thread unless a scheduler is applied. Each getAsync
 * overload funnels into one method that sends a multipart POST through doPost and emits the body
 * paired with the request's params. The postAsync overloads send a GET through doGet and emit the
 * body alone.
 */
package com.bravano.vvportal.net.http;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import android.util.Pair;

import com.bravano.vvportal.net.SimpleRequest;

import java.io.IOException;
import java.util.Map;

public class HttpApi {

    public static Observable<Pair<String, Map<String, String>>> getAsync(String url, final Map<String, String> params) {
        return HttpApi.getAsync(url, params, null);
    }

    /**
     * A non-empty filePath makes the transport save the response to that file and return "OK"
     * instead of the body text.
     */
    public static Observable<Pair<String, Map<String, String>>> getAsync(String url, final Map<String, String> params, final String filePath) {
        return getAsync(new SimpleRequest(url, params), filePath);
    }

    public static Observable<Pair<String, Map<String, String>>> getAsync(final RequestSpec requestSpec) {
        return HttpApi.getAsync(requestSpec, null);
    }

    public static Observable<Pair<String, Map<String, String>>> getAsync(final RequestSpec requestSpec, final String filePath) {
        return Observable.create((ObservableOnSubscribe<Pair<String, Map<String, String>>>) emitter -> {
            try {
                // A non-200 status comes back here as an empty string, not as an error.
                String result = HttpTransport.doPost(requestSpec, filePath);
                // Pairs the body with the params of this request, so a subscriber can tell which
                // request the answer belongs to.
                emitter.onNext(new Pair<>(result, requestSpec.params()));
            } catch (IOException e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public static Observable<String> postAsync(String url, final String filePath) {
        // Null params mean no query string is appended to the url.
        return HttpApi.postAsync(new SimpleRequest(url, null), filePath);
    }

    public static Observable<String> postAsync(final RequestSpec requestSpec, final String filePath) {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // doGet catches its own exceptions and returns an empty string, so this observable
            // reports a failure as "" rather than through onError.
            String result = HttpTransport.doGet(requestSpec, filePath);
            emitter.onNext(result);
        });
    }

}
