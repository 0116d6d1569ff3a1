/*
 * Runs blocking HTTP requests over HttpURLConnection. doGet sends a GET with the parameters
 * URL-encoded into the query. doPost sends the parameters and files as a multipart/form-data body,
 * built by the part-writing helpers around one random boundary. Both first call
 * applyRequestSettings and then accept only status 200. They undo gzip or deflate through
 * wrapDecoder and then either copy the body to a file, returning "OK", or read it as text. Any
 * other status yields an empty string. doGet logs and swallows every exception, while doPost lets
 * IOException reach its caller.
 */
package com.bravano.vvportal.net.http;

import android.text.TextUtils;

import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.helper.IoUtils;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpTransport {

    /**
     * Read and connect timeouts, 30 seconds each in milliseconds, are shared by every connection
     * opened here.
     */
    private static int readTimeout = 30000;

    private static int connectTimeout = 30000;

    /**
     * Picks a decoder from the response's Content-Encoding. Null or identity returns the stream
     * unchanged, and gzip and deflate wrap it. Any other value throws RuntimeException, which
     * doGet catches and doPost passes to its caller.
     */
    private static InputStream wrapDecoder(String contentEncoding, InputStream contentStream) throws IOException {
        if (contentEncoding == null) {
            return contentStream;
        }
        if (contentEncoding.equalsIgnoreCase("identity")) {
            return contentStream;
        }
        if (contentEncoding.equalsIgnoreCase("gzip")) {
            return new GZIPInputStream(contentStream);
        }
        if (contentEncoding.equalsIgnoreCase("deflate")) {
            // Inflater(false) expects zlib-wrapped data with a header and checksum, and 512 is the
            // read buffer size.
            return new InflaterInputStream(contentStream,
                    new Inflater(false), 512);
        }

        throw new RuntimeException("unsupported content-encoding: "
                + contentEncoding);
    }

    /**
     * Returns the body text, "OK" after saving the body to filePath, or an empty string on a
     * non-200 status or on any exception.
     */
    public static String doGet(RequestSpec requestSpec, String filePath) {
        //request parameter
        Map<String, String> params = requestSpec.params();
        Map<String, String> headers = requestSpec.headers();
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;
        InputStream in;
        try {
            String urlAddress = requestSpec.url();
            String data = buildUrl(urlAddress, params, requestSpec.encoder());

            //convert url string to url
            URL url = new URL(data);

            //open url connection
            httpURLConnection = openConnection(url);

            // Must run before connect(), because request properties and the method cannot be
            // changed once the connection is open.
            applyRequestSettings(httpURLConnection, HttpMethod.GET, headers);

            httpURLConnection.connect();
            //get response code
            int responseCode = httpURLConnection.getResponseCode();

            // Only exactly 200 counts as success. Codes such as 201 or 404 return the same empty
            // string as a failure.
            if (responseCode == 200) {
                in = httpURLConnection.getInputStream();

                String encoding = httpURLConnection.getContentEncoding();

                // With a target path the decoded bytes go to the file, and the caller gets "OK"
                // instead of the content.
                if (!TextUtils.isEmpty(filePath)) {
                    bis = new BufferedInputStream(wrapDecoder(encoding, in));
                    ImageUtils.copyStreamToFile(bis, filePath);
                    return "OK";
                }

                // An InputStreamReader without a charset uses the platform default, which is UTF-8
                // on Android.
                br = new BufferedReader(new InputStreamReader(wrapDecoder(encoding, in)));

                return readAll(br);

            } else {
                // connection error
                return "";
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or an unsupported encoding, is logged and
            // becomes an empty string, which callers cannot tell apart from a non-200 reply.
            ErrorLogger.log(e);

            return "";
        } finally {
            IoUtils.closeQuietly(bis);
            IoUtils.closeQuietly(br);
            IoUtils.disconnect(httpURLConnection);
        }

    }

    /**
     * readLine strips line terminators and nothing adds them back, so a body of "a\nb" is returned
     * as "ab".
     */
    private static String readAll(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Returns url unchanged when it is empty, when params is null or when params is empty.
     * Otherwise it makes sure the url ends in '?' and appends the query.
     */
    private static String buildUrl(String url, Map<String, String> params, QueryEncoder queryEncoder) throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(url) && params != null) {
            if (params.size() == 0) {
                return url;
            }
            if (!url.endsWith("?")) {
                url = url + "?";
            }

            String query = encodeParams(params);

            // encodeParams runs even when an encoder is present, and the encoder's result then
            // replaces it. The encoder receives the url with '?' already appended.
            query = queryEncoder == null ? query : queryEncoder.encode(url, params);

            return url + query;
        }

        return url;
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order. Only values are URL-encoded as
     * UTF-8, keys are appended as they are, and null values are skipped. For example, a map
     * iterating a=1, b=null, c=x&y gives "a=1&c=x%26y".
     */
    private static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            if (params.get(key) == null) {
                continue;
            }
            builder.append(key);
            builder.append("=");
            builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
            builder.append("&");
        }
        // When every value is null the query is empty, and buildUrl returns the url ending in '?'.
        if (builder.length() == 0) {
            return "";
        }
        // Drops the trailing '&' that the loop leaves after the last pair.
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Both branches return the unconnected object from url.openConnection(). For https it is only
     * cast, so the platform's default TLS settings apply.
     */
    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn;
        if (url.getProtocol().equals("https")) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }
        return conn;
    }

    /**
     * Writes the closing delimiter, "--" + boundary + "--", between two CRLFs, encoded with the
     * platform default charset.
     */
    private static void writeBoundaryEnd(OutputStream outputStream, String boundary) throws IOException {
        outputStream.write("\r\n".getBytes());
        outputStream.write(("--" + boundary + "--").getBytes());
        outputStream.write("\r\n".getBytes());
    }

    /**
     * Writes one file part: the delimiter line, headers naming the form field and the filename, a
     * blank line, the raw bytes and a trailing CRLF. Every file in a request shares the same field
     * name.
     */
    private static void writeFilePart(String fileFiledName, String fileName, byte[] fileBytes, String boundary,
                                      BufferedOutputStream bos) throws IOException {
        bos.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + fileFiledName + "\"" + "; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\n").getBytes());
        bos.write("\r\n".getBytes());
        bos.write(fileBytes);
        bos.write("\r\n".getBytes());
    }

    /**
     * Appends one text part in the same layout, with a Content-Type line that declares UTF-8. The
     * value is written unescaped between the blank line and the trailing CRLF.
     */
    private static void appendTextPart(StringBuilder builder, String key, String value, String boundary) {
        builder.append("--");
        builder.append(boundary);
        builder.append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"");
        builder.append(key);
        builder.append("\"");
        builder.append("\r\n");
        builder.append("Content-Type: text/plain; charset=");
        builder.append("UTF-8");
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append(value);
        builder.append("\r\n");
    }

    private static void applyRequestSettings(HttpURLConnection httpUrlConnection, HttpMethod httpMethod,
                                             Map<String, String> headers) throws ProtocolException {
        httpUrlConnection.setConnectTimeout(connectTimeout);
        // setReadTimeout
        httpUrlConnection.setReadTimeout(readTimeout);
        // setUseCaches
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setAllowUserInteraction(true);

        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Accept", "*/*");
        // Advertises only the two encodings that wrapDecoder can undo. Setting Accept-Encoding by
        // hand also stops Android's HttpURLConnection from unzipping gzip on its own, so the
        // response must be decoded here.
        httpUrlConnection.setRequestProperty("Accept-Encoding",
                "gzip, deflate");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");

        // Caller headers are set after the defaults, and setRequestProperty replaces any earlier
        // value, so a caller header overrides a default of the same name.
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                httpUrlConnection.setRequestProperty(key, headers.get(key));
            }
        }

        httpUrlConnection.setRequestMethod(httpMethod.toString());
        // Only POST enables output, and doGet never writes a body.
        if (httpMethod == HttpMethod.POST) {
            //the connection can use output or not
            httpUrlConnection.setDoOutput(true);
            //the connection can use input or not
            httpUrlConnection.setDoInput(true);
        }
    }

    /**
     * Writes the text parts for non-null params, then one file part for each file with bytes, and
     * adds the closing boundary only if at least one part was written.
     */
    private static void writeMultipartBody(Map<String, String> params, String fileFieldName, Map<String, FormFile> fileParams,
                                           BufferedOutputStream bos, String boundary) throws IOException {

        // multipart parameters
        boolean hasFile = false;

        StringBuilder stringBuilder = new StringBuilder();
        for (String key : params.keySet()) {
            if (params.get(key) == null) {
                continue;
            }
            appendTextPart(stringBuilder, key, params.get(key), boundary);
        }

        if (stringBuilder.length() > 0) {
            // All text parts go out in a single write, before any file part.
            bos.write(stringBuilder.toString().getBytes());
            // The flag is set for text parts too, so the closing boundary is written whenever any
            // part exists.
            hasFile = true;
        }

        // File parts need a non-empty field name and at least one file, or no file is written. The
        // map keys are never sent; the part name comes from fileFieldName and the filename from
        // FormFile.name.
        if (!TextUtils.isEmpty(fileFieldName) && fileParams != null && fileParams.size() > 0) {
            // file field name
            String fileKeyName = fileFieldName;
            for (String key : fileParams.keySet()) {
                FormFile formFile = fileParams.get(key);
                String fileName = formFile.name;
                byte[] fileBytes = formFile.data;

                // A file with null or empty bytes is skipped and gets no part.
                if (fileBytes == null || fileBytes.length <= 0) {
                    continue;
                }

                // set has file
                hasFile = true;

                //write file part
                writeFilePart(fileKeyName, fileName, fileBytes, boundary, bos);
            }
        }

        // write end
        if (hasFile) {
            writeBoundaryEnd(bos, boundary);
        }
    }

    /**
     * Sends a multipart POST to the spec's url, without a query string, and returns the result the
     * same way doGet does. IOExceptions reach the caller, while a non-200 status still returns "".
     */
    public static String doPost(RequestSpec requestSpec, String filePath) throws IOException {
        //define multipart boundary
        String boundary = UUID.randomUUID().toString();

        Map<String, String> params = requestSpec.params();

        Map<String, String> headers = requestSpec.headers();

        HttpURLConnection httpURLConnection = null;
        // input stream
        InputStream in;
        // out put stream
        BufferedOutputStream bos = null;

        BufferedReader br = null;

        try {
            //convert url string to url
            URL url = new URL(requestSpec.url());

            //open url connection
            httpURLConnection = openConnection(url);

            // Content-Type is set after the caller headers, so it overrides any Content-Type the
            // spec supplies.
            applyRequestSettings(httpURLConnection, HttpMethod.POST, headers);

            //header of content-type
            httpURLConnection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            //send request to server
            httpURLConnection.connect();

            // The body is written only when params is non-empty, so with null or empty params no
            // files are sent either and the POST has no body.
            if (params != null && params.size() > 0) {
                OutputStream outputSteam = httpURLConnection.getOutputStream();
                bos = new BufferedOutputStream(outputSteam);
                writeMultipartBody(params, requestSpec.fileFieldName(), requestSpec.files(), bos, boundary);
                // Flushes the buffered bytes to the connection before getResponseCode finishes the
                // request and reads the status.
                bos.flush();
            }

            //get response code
            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == 200) {
                in = httpURLConnection.getInputStream();

                String encoding = httpURLConnection.getContentEncoding();

                if (!TextUtils.isEmpty(filePath)) {
                    ImageUtils.copyStreamToFile(new BufferedInputStream(wrapDecoder(encoding, in)), filePath);
                    return "OK";
                }

                br = new BufferedReader(new InputStreamReader(wrapDecoder(encoding, in)));

                return readAll(br);

            } else {
                // connection error
                return "";
            }
        } finally {
            // Runs on success and when an exception propagates, so the connection is released
            // either way.
            IoUtils.disconnect(httpURLConnection);
            IoUtils.closeQuietly(bos);
            IoUtils.closeQuietly(br);
        }
    }

    /**
     * Each constant's name is passed to setRequestMethod, so the names must match HTTP method
     * names.
     */
    public enum HttpMethod {GET, POST}
}
