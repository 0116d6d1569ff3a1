/*
 * Builds a custom query string from a url and its parameters.
 */
package com.bravano.vvportal.net.http;

import java.util.Map;

public interface QueryEncoder {

    String encode(String url, Map<String, String> params);

}
