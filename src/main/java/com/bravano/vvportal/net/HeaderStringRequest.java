package com.bravano.vvportal.net;

import com.android.volley.p;
import com.android.volley.toolbox.o;

import java.util.Map;

public class HeaderStringRequest extends o {

    private Map<String, String> headers;

    public HeaderStringRequest(int method, String url, p.b<String> listener, p.a_2 errorListener, Map<String, String> headers) {
        super(method, url, listener, errorListener);
        if (headers != null) {
            this.headers = headers;
        }
    }

    @Override
    protected Map<String, String> n() {
        return headers;
    }
}
