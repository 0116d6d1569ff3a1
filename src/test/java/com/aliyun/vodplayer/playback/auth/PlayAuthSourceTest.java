package com.aliyun.vodplayer.playback.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.util.Base64;

import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.playback.VodPlayerSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A PlayAuth is decoded and its STS keys signed into the GetPlayInfo request of its region. */
@RunWith(RobolectricTestRunner.class)
public class PlayAuthSourceTest {

    // answers the VOD OpenAPI call in place of the network and keeps the URI it was asked for
    private static class OpenApi extends ResponseCache {
        URI asked;

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            if (!uri.getHost().endsWith(".aliyuncs.com")) return null;
            asked = uri;
            String body = "{\"RequestId\":\"req-1\",\"VideoBase\":{\"VideoId\":\"v-123\",\"Title\":\"Greetings\"},"
                    + "\"PlayInfoList\":{\"PlayInfo\":[{\"PlayURL\":\"http://media.example/v-123-hd.mp4\","
                    + "\"Definition\":\"HD\",\"Format\":\"mp4\",\"Duration\":\"95.0\"}]}}";
            return new SecureCacheResponse() {
                public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
                public List<Certificate> getLocalCertificateChain() { return null; }
                public List<Certificate> getServerCertificateChain() { return Collections.emptyList(); }
                public Principal getPeerPrincipal() { return null; }
                public Principal getLocalPrincipal() { return null; }
                public Map<String, List<String>> getHeaders() {
                    Map<String, List<String>> h = new java.util.HashMap<>();
                    h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
                    h.put("Content-Type", Collections.singletonList("application/json"));
                    return h;
                }
                public InputStream getBody() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection conn) {
            return null;
        }
    }

    @After
    public void noCache() {
        ResponseCache.setDefault(null);
    }

    @Test
    public void playAuthKeysGoToTheirPlacesInThePlayInfoRequest() throws Exception {
        JSONObject auth = new JSONObject().put("AccessKeyId", "STS.ak-1").put("AccessKeySecret", "secret-1")
                .put("SecurityToken", "token-1").put("AuthInfo", "{\"ExpireTime\":\"2030\"}").put("Region", "cn-beijing")
                .put("PlayDomain", "vod.media.example").put("VideoMeta", new JSONObject().put("VideoId", "v-123"));
        AliyunPlayAuth playAuth = new AliyunPlayAuth.AliyunPlayAuthBuilder().setVid("v-123")
                .setPlayAuth(Base64.encodeToString(auth.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .setQuality("HD", false).build();
        OpenApi api = new OpenApi();
        ResponseCache.setDefault(api);

        VodPlayerSource source = VodPlayerSource.createForPlayAuth(RuntimeEnvironment.getApplication(), playAuth);
        source.setEnabled(false);
        String[] result = new String[1];
        source.setListener(new VodPlayerSource.PrepareCallback() {
            public void onPrepared(String requestId) { result[0] = "prepared " + requestId; }
            public void onError(int code, String message, String requestId) { result[0] = "error " + code; }
        });
        source.prepare();

        assertEquals("prepared req-1", result[0]);
        assertEquals("vod.cn-beijing.aliyuncs.com", api.asked.getHost());
        Uri query = Uri.parse(api.asked.toString());
        assertEquals("GetPlayInfo", query.getQueryParameter("Action"));
        assertEquals("STS.ak-1", query.getQueryParameter("AccessKeyId"));
        assertEquals("token-1", query.getQueryParameter("SecurityToken"));
        assertEquals("{\"ExpireTime\":\"2030\"}", query.getQueryParameter("AuthInfo"));
        assertEquals("v-123", query.getQueryParameter("VideoId"));
        assertEquals("vod.media.example", query.getQueryParameter("PlayDomain"));
        assertEquals(sign("secret-1", api.asked.getRawQuery()), query.getQueryParameter("Signature"));
        assertEquals("Greetings", source.getMediaInfo().getTitle());
        assertEquals("http://media.example/v-123-hd.mp4", source.createQualityChooser().chooseQuality("HD").getUrl());
    }

    @Test
    public void undecodablePlayAuthFailsWithoutRequest() {
        OpenApi api = new OpenApi();
        ResponseCache.setDefault(api);
        AliyunPlayAuth playAuth = new AliyunPlayAuth.AliyunPlayAuthBuilder().setVid("v-1")
                .setPlayAuth(Base64.encodeToString("not json".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).build();
        VodPlayerSource source = VodPlayerSource.createForPlayAuth(RuntimeEnvironment.getApplication(), playAuth);
        source.setEnabled(false);
        String[] result = new String[1];
        source.setListener(new VodPlayerSource.PrepareCallback() {
            public void onPrepared(String requestId) { result[0] = "prepared"; }
            public void onError(int code, String message, String requestId) { result[0] = "error " + code; }
        });
        source.prepare();
        assertEquals("error 4501", result[0]);
        assertNull(api.asked);
    }

    // Aliyun's RPC signature of the query (without its Signature) with key "<AccessKeySecret>&"
    private static String sign(String secret, String rawQuery) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.startsWith("Signature=")) sorted.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            canonical.append(canonical.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String toSign = "GET&%2F&" + java.net.URLEncoder.encode(canonical.toString(), "UTF-8")
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
