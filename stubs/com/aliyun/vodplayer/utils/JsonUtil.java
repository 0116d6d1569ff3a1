// Stand-in for com.aliyun.vodplayer.utils.JsonUtil of the Aliyun player SDK: null-safe JSON reads.
package com.aliyun.vodplayer.utils;

import org.json.JSONObject;

public class JsonUtil {
    public static String getString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        return json.optString(key);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }
}
