// Stand-in for the Aliyun player SDK's OpenAPI parameter builder (com.aliyun.vodplayer.signature): the common
// parameters of an Aliyun RPC-style request signed with STS keys.
package com.aliyun.vodplayer.signature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ApiParamsBuilder {
    private final String accessKeyId;

    public ApiParamsBuilder(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
    }

    public Map<String, String> getCommonParams() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> map = new HashMap<>();
        map.put("Format", "JSON");
        map.put("AccessKeyId", accessKeyId);
        map.put("SignatureMethod", "HMAC-SHA1");
        map.put("SignatureVersion", "1.0");
        map.put("SignatureNonce", UUID.randomUUID().toString());
        map.put("Timestamp", iso.format(new Date()));
        return map;
    }
}
