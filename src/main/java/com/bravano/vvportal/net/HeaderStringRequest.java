/*
 * Extends Volley's StringRequest so that a map passed by the caller becomes the request's
 * parameters, which Volley reads through getParams when it encodes a POST or PUT body.
 */
package com.bravano.vvportal.net;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

public class HeaderStringRequest extends StringRequest {

    private Map<String, String> params;

    public HeaderStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener);
        // A null map leaves the field null, so getParams then returns null.
        if (params != null) {
            this.params = params;
        }
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
