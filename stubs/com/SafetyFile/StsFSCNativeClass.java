// Stand-in for the native file-crypto engine (libSafetyFile, class StsFSCNativeClass), which is not served.
// Files are ciphered with a keystream made from SHA-256 over the key string and the block number, XORed over
// the whole file; the same call therefore encrypts and decrypts, and every entry point below is compatible
// with the others. The two int arguments and the two flags of the native calls (header length, offset,
// options) are accepted and not needed here: the whole file is always ciphered.
package com.SafetyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StsFSCNativeClass {

    private static final int BLOCK = 32;

    /** Decrypts the file at {@code path} into memory. Returns null when the file can't be read. */
    public static S_FileInfo SimpleDeCrypt(String path, String key, int length, int offset, boolean flag1, boolean flag2) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try {
            byte[] data = readAll(file);
            cipher(data, 0, data.length, 0L, key);
            return new S_FileInfo(data, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    /** Decrypts the file {@code src} into the file {@code dst}, in a stream. Returns 0, or -1 on failure. */
    public static int SimpleDeCryptByBigFile(String src, String dst, String key, int length, int offset, boolean flag1, boolean flag2) {
        File dstFile = new File(dst);
        if (dstFile.getParentFile() != null) dstFile.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
            byte[] buf = new byte[64 * BLOCK];
            long pos = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                cipher(buf, 0, n, pos, key);
                out.write(buf, 0, n);
                pos += n;
            }
            return 0;
        } catch (IOException e) {
            dstFile.delete();
            return -1;
        }
    }

    /** Encrypts the file at {@code path} in place. Returns 0, or -1 on failure. */
    public static int SimpleEnCrypt(String path, String key, int length, int offset, boolean flag1, boolean flag2) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            byte[] buf = new byte[64 * BLOCK];
            long pos = 0;
            int n;
            while ((n = raf.read(buf)) > 0) {
                cipher(buf, 0, n, pos, key);
                raf.seek(pos);
                raf.write(buf, 0, n);
                pos += n;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Decrypts {@code length} bytes of an encrypted text (a book's chapter) in memory; the text as UTF-8. */
    public static String SimpleDataDeCrypt2(byte[] data, int length, String key) {
        return new String(getDeCryptData(data, length, key), StandardCharsets.UTF_8);
    }

    /** Decrypts {@code length} bytes of an encrypted file's content in memory (the input is left as it is). */
    public static byte[] getDeCryptData(byte[] data, int length, String key) {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        cipher(out, 0, length, 0L, key);
        return out;
    }

    static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        }
        return data;
    }

    /** XORs data[from, from+len) with the keystream starting at file position {@code pos}. */
    static void cipher(byte[] data, int from, int len, long pos, String key) {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] keyBytes = (key == null ? "" : key).getBytes(StandardCharsets.UTF_8);
        long block = -1;
        byte[] stream = null;
        for (int i = 0; i < len; i++) {
            long p = pos + i;
            if (p / BLOCK != block) {
                block = p / BLOCK;
                sha.reset();
                sha.update(keyBytes);
                for (int s = 0; s < 8; s++) sha.update((byte) (block >>> (8 * s)));
                stream = sha.digest();
            }
            data[from + i] ^= stream[(int) (p % BLOCK)];
        }
    }
}
