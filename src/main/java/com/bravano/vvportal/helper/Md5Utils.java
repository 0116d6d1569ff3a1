/*
 * Computes hex MD5 digests of a file's bytes or a string's UTF-8 bytes, formatted by
 * HexUtils.toHexString. Any failure returns a random UUID string instead of throwing, so callers
 * always get a name, though not a repeatable one.
 */
package com.bravano.vvportal.helper;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class Md5Utils {
    public static String md5File(File file) {
        return hashFile(file, "MD5");
    }

    private static String hashFile(File file, String algorithm) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            int numRead;
            byte[] buffer = new byte[1024];
            do {
                // Reads in 1 KB chunks until read returns -1, feeding only the bytes actually read
                // into the digest.
                numRead = inputStream.read(buffer);
                if (numRead == -1)
                    break;
                digest.update(buffer, 0, numRead);
            } while (true);
            return HexUtils.toHexString(digest.digest());
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    public static String md5String(String s) {
        return hashString(s, "MD5");
    }

    private static String hashString(String s, String transformation) {
        try {

            MessageDigest digest = MessageDigest.getInstance(transformation);
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            return HexUtils.toHexString(bytes);
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }
}
