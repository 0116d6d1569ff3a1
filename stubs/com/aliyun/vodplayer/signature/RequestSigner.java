// Stand-in for the Aliyun player SDK's OpenAPI request signer (com.aliyun.vodplayer.signature): Aliyun's RPC
// signature (HMAC-SHA1 over the sorted, percent-encoded query with key "<AccessKeySecret>&").
package com.aliyun.vodplayer.signature;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {
    private final String accessKeySecret;

    public RequestSigner(String accessKeyId, String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String buildSignedUrl(String url, String method, Map<String, String> common, Map<String, String> params) {
        TreeMap<String, String> all = new TreeMap<>();
        if (common != null) all.putAll(common);
        if (params != null) all.putAll(params);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getValue() == null) continue;
            if (query.length() > 0) query.append('&');
            query.append(percentEncode(e.getKey())).append('=').append(percentEncode(e.getValue()));
        }
        String stringToSign = method + "&" + percentEncode("/") + "&" + percentEncode(query.toString());
        return url + "?" + query + "&Signature=" + percentEncode(hmacSha1(accessKeySecret + "&", stringToSign));
    }

    private static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String percentEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
