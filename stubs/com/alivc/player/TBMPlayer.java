// Stand-in for com.alivc.player.TBMPlayer, the native (JNI) part of the Aliyun player SDK whose library cannot
// be had. Only the random numbers of a play-info request: a fresh client random and its transport form
// (Base64 of its bytes here; the native code encrypts it with the SDK's key, which this stand-in does not hold).
package com.alivc.player;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class TBMPlayer {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getClientRand() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String getEncryptRand(String clientRand) {
        if (clientRand == null) return null;
        return Base64.encodeToString(clientRand.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
