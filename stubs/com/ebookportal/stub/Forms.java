// Part of the stand-in server (see StubServer): reads the request bodies the app sends, url-encoded forms (Volley)
// and multipart forms with text parts and an optional file part "logo" (net/http/HttpTransport).
package com.ebookportal.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

final class Forms {

    static void parse(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files)
            throws UnsupportedEncodingException {
        String type = contentType == null ? "" : contentType;
        if (type.startsWith("multipart/form-data")) {
            multipart(type.substring(type.indexOf("boundary=") + 9).trim(), body, fields, files);
            return;
        }
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    // parts are "--boundary CRLF headers CRLF CRLF content CRLF"; the app writes one more CRLF before the closing
    // boundary, so trailing line ends are dropped
    private static void multipart(String boundary, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, marker, 0);
        while (pos >= 0) {
            int start = pos + marker.length;
            int next = indexOf(body, marker, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int end = next;
                while (end > headerEnd + 4 && (body[end - 1] == '\n' || body[end - 1] == '\r')) end--;
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                String name = attribute(headers, "name");
                if (name != null) {
                    if (attribute(headers, "filename") != null) files.put(name, content);
                    else fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf("; " + name + "=\"");
        if (i < 0) return null;
        int from = i + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
