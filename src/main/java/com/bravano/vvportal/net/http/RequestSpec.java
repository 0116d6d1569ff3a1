/*
 * Supplies the values HttpTransport reads to build one request's URL, headers and body.
 */
package com.bravano.vvportal.net.http;

import java.util.Map;

public interface RequestSpec {

    String url();

    Map<String, String> params();

    Map<String, FormFile> files();

    String fileFieldName();

    Map<String, String> headers();

    QueryEncoder encoder();

}
