// Stand-in for com.aliyun.vodplayer.utils.EncodeUtils of the Aliyun player SDK: Base64 text decoding.
package com.aliyun.vodplayer.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {
    public static String getDecodeBase64(String text) {
        if (text == null) return null;
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
