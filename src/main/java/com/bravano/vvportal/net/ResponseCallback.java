/*
 * Reports a request's outcome: either its result string with its parameter map, or an error.
 */
package com.bravano.vvportal.net;

import java.util.Map;

public interface ResponseCallback {

    void onSuccess(String result, Map<String, String> tag);

    void onError(Throwable throwable);

}
