package com.bravano.vvportal.helper;

import java.nio.charset.StandardCharsets;

// hex text: bytes to and from hex, and text that the server or an engine sends hex-encoded (UTF-8)
public class HexUtils {

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static boolean isHexString(String s) {
        return s != null && !s.isEmpty() && s.length() % 2 == 0 && s.matches("[0-9a-fA-F]+");
    }

    // text that may come hex-encoded (lesson names): decoded when it is hex, else as it is
    public static String decode(String s) {
        return isHexString(s) ? hexToString(s) : s;
    }

    // a file of an unpacked book as a path inside the book: what follows its "bookdata/" folder
    public static String toRelativePath(String path) {
        int i = path.indexOf("bookdata/");
        if (i != -1) {
            return path.substring(i + "bookdata/".length());
        }
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    // the name a downloaded file (an EPUB font) is kept under: the last segment of its url, without the query
    public static String encode(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static String hexToString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
