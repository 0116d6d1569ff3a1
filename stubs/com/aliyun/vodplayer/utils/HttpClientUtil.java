// Stand-in for com.aliyun.vodplayer.utils.HttpClientUtil of the Aliyun player SDK: a plain HTTP GET
// (HttpURLConnection, so the JVM's proxy settings apply). A refused request comes back as the SDK reports it:
// {"StatusCode": <http status>, "ResponseStr": <body>}.
package com.aliyun.vodplayer.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientUtil {

    public static String doHttpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("GET");
        try {
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                return read(conn.getInputStream());
            }
            JSONObject error = new JSONObject();
            error.put("StatusCode", code);
            error.put("ResponseStr", read(conn.getErrorStream()));
            return error.toString();
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
