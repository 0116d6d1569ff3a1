/*
 * Provides a mutable RequestSpec that HttpApi and HttpTransport read when they build a GET query
 * or a multipart POST body. The constructors and setters fill in the URL, parameters, files and
 * file field name. Headers and encoder have no constructor argument and no setter.
 */
package com.bravano.vvportal.net;

import com.bravano.vvportal.net.http.FormFile;
import com.bravano.vvportal.net.http.QueryEncoder;
import com.bravano.vvportal.net.http.RequestSpec;

import java.util.Map;

public class SimpleRequest implements RequestSpec {

    private String url;

    private Map<String, String> params;

    private Map<String, FormFile> files;

    private String fileFieldName;

    /**
     * This field is never assigned in this class, so headers() returns null and HttpTransport
     * sends only its default request headers.
     */
    private Map<String, String> headers;

    /**
     * This field is also never assigned, so HttpTransport always builds the query with its own
     * URL-encoding.
     */
    private QueryEncoder encoder;

    /**
     * Leaves files and fileFieldName null, so a POST built from this request carries text parts
     * only.
     */
    public SimpleRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * The files are sent only when fileFieldName is non-empty, and every file part uses that one
     * form field name.
     */
    public SimpleRequest(String url, Map<String, String> params, Map<String, FormFile> files, String fileFieldName) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.fileFieldName = fileFieldName;
    }

    @Override
    public String url() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Map<String, String> params() {
        return params;
    }

    @Override
    public Map<String, FormFile> files() {
        return files;
    }

    public void setFiles(Map<String, FormFile> files) {
        this.files = files;
    }

    @Override
    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public QueryEncoder encoder() {
        return encoder;
    }

    @Override
    public String fileFieldName() {
        return fileFieldName;
    }

    public void setFileFieldName(String fileFieldName) {
        this.fileFieldName = fileFieldName;
    }
}
