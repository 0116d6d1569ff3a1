// Stand-in for com.android.awsomedemo.DemoTool, the app's native (JNI) secret and crypto helper, whose library
// cannot be had. A stand-in: every value is derived here in plain Java from the arguments (MD5, SHA-256, AES),
// so a test server can call the same methods to mirror the client. It holds none of the real app's keys.
package com.android.awsomedemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DemoTool {
    private static final String PREFS = "awsomedemo";

    /** Lowercase hex MD5 of the UTF-8 bytes of text. */
    private static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128/CBC/PKCS5 with key = first 16 bytes of SHA-256(key), IV = last 16 bytes. */
    private static byte[] aes(int mode, String key, byte[] input) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(k, 16), "AES"), new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES with the given key failed", e);
        }
    }

    /** A fixed secret of this stand-in: MD5 hex of "awsomedemo:" + name. */
    private static String secret(String name) {
        return md5Hex("awsomedemo:" + name);
    }

    /** Encrypts text: Base64 (standard, padded, one line) of AES(key, UTF-8 text). */
    public static String socialECaitlyn(String key, String text) {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The inverse of socialECaitlyn: UTF-8 text of AES-decrypt(key, Base64-decode(text)). */
    public static String socialEJinx(String key, String text) {
        byte[] plain = aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(text));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** Signature: MD5 hex of the parts joined with nothing between them (a null part counts as "null"). */
    public static String socialESona(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return md5Hex(sb.toString());
    }

    /** Key decoder: each int, mod 36, becomes one base-36 digit (0-9, a-z). */
    public static String socialEIrelia(int[] codes) {
        StringBuilder sb = new StringBuilder();
        for (int code : codes) {
            sb.append(Character.forDigit(Math.floorMod(code, 36), 36));
        }
        return sb.toString();
    }

    /** Passphrase of a search or micro-library database: MD5 hex of id + ":" + identifier. */
    public static String getSearchData(int id, String identifier) {
        return md5Hex(id + ":" + identifier);
    }

    /** Market data {market id, channel "market_<id>"}. */
    public static String[] getMarketData(int marketId, Context context) {
        return new String[]{String.valueOf(marketId), "market_" + marketId};
    }

    /** App version sent to the server; no Context is at hand here, so this stand-in's fixed "1.0". */
    public static String socialETeemo() {
        return "1.0";
    }

    /** App secret key of plain (U mode) requests: secret("app-u"). */
    public static String socialESivir() {
        return secret("app-u");
    }

    /** Client secret key of plain (U mode) requests: secret("client-u"). */
    public static String socialELux() {
        return secret("client-u");
    }

    /** App secret key of encrypted (E mode) requests: secret("app-e"). */
    public static String socialEMissFortune() {
        return secret("app-e");
    }

    /** Client secret key of encrypted (E mode) requests: secret("client-e"). */
    public static String socialEAshe() {
        return secret("client-e");
    }

    /** Salt of the request keys (signSingle, signFull): secret("quinn"). */
    public static String socialEQuinn() {
        return secret("quinn");
    }

    /** Salt of the app-key signature (X-AS): secret("vayne"). */
    public static String socialEVayne() {
        return secret("vayne");
    }

    /** The app's signing value: MD5 hex of its package name. */
    public static String socialECassiopeia(Context context) {
        return md5Hex(context.getPackageName());
    }

    /** Keeps the identity the server accepted at registration (key, secret, extra) in the app's private storage. */
    public static void socialERiven(Context context, String appKey, String appSecret, String extra) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("key", appKey).putString("secret", appSecret).putString("extra", extra).apply();
    }

    /**
     * The app identity {id, psw, flag}. Flag "0": the identity kept by socialERiven after a registration the server
     * accepted. Flag "1": none is kept (and no default key is embedded in this stand-in), so id and psw are derived
     * from the install (id = MD5 hex of package + ":" + first install time, psw = MD5 hex of id + ":" + package)
     * for the app to register with the server. The boolean is not used.
     */
    public static String[] socialELeBlanc(Context context, boolean unused) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString("key", null);
        String secret = prefs.getString("secret", null);
        if (key != null && secret != null) {
            return new String[]{key, secret, "0"};
        }
        String pkg = context.getPackageName();
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0L;
        }
        String id = md5Hex(pkg + ":" + installed);
        return new String[]{id, md5Hex(id + ":" + pkg), "1"};
    }

    /** Licence check: true only when appKey and token are the identity kept by socialERiven. Grants nothing. */
    public static boolean socialEDee(Context context, String appKey, String token, boolean unused) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return appKey != null && appKey.equals(prefs.getString("key", null))
                && token != null && token.equals(prefs.getString("secret", null));
    }

    /** Integrity check of the native library; this stand-in checks nothing and does nothing. */
    public static void socialEJanna(Context context) {
    }

    /** Anti-debug check of the native library; this stand-in checks nothing and does nothing. */
    public static void socialEKatarina(Runtime runtime) {
    }

    /** Integrity check of the native library; this stand-in checks nothing and does nothing. */
    public static void socialEAkali(Context context) {
    }

    /** Integrity check of the native library; this stand-in checks nothing and does nothing. */
    public static void socialEAnnie(Context context) {
    }
}
