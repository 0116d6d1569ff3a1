package com.bravano.vvportal.security;

import com.bravano.vvportal.helper.Md5Utils;

// keys of the PDF engine's per-user reading licence (page auth type 2)
public class KeyUtils {

    /** The reading key for a page licensed at {@code code} (the book's read_auth_ts): the md5 of the code. */
    public static String createKey(String code) {
        return Md5Utils.md5String(code == null ? "" : code);
    }
}
