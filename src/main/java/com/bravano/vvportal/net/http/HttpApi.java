package com.bravano.vvportal.net.http;

import a.a.p;
import a.a.s;

import android.util.Pair;

import com.bravano.vvportal.net.SimpleRequest;

import java.io.IOException;
import java.util.Map;

public class HttpApi {

    public static p<Pair<String, Map<String, String>>> getAsync(String url, final Map<String, String> params) {
        return HttpApi.getAsync(url, params, null);
    }

    public static p<Pair<String, Map<String, String>>> getAsync(String url, final Map<String, String> params, final String filePath) {
        return getAsync(new SimpleRequest(url, params), filePath);
    }

    public static p<Pair<String, Map<String, String>>> getAsync(final RequestSpec requestSpec) {
        return HttpApi.getAsync(requestSpec, null);
    }

    public static p<Pair<String, Map<String, String>>> getAsync(final RequestSpec requestSpec, final String filePath) {
        return p.a((s<Pair<String, Map<String, String>>>) emitter -> {
            try {
                String result = HttpTransport.doPost(requestSpec, filePath);
                emitter.a(new Pair<>(result, requestSpec.params()));
            } catch (IOException e) {
                e.printStackTrace();
                emitter.a(e);
            }
        });
    }

    public static p<String> postAsync(String url, final String filePath) {
        return HttpApi.postAsync(new SimpleRequest(url, null), filePath);
    }

    public static p<String> postAsync(final RequestSpec requestSpec, final String filePath) {
        return p.a((s<String>) emitter -> {
            String result = HttpTransport.doGet(requestSpec, filePath);
            emitter.a(result);
        });
    }

}
