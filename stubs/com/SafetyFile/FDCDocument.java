// Stand-in for the native page-file merger of libSafetyFile (FDCDocument). A downloaded PDF page body lacks
// its head, which is handed out in the book's auth file; {@link #fileRebirth} puts that head back in front of
// the body file, so the file is a whole PDF again.
package com.SafetyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FDCDocument {

    private File file;

    public FDCDocument(String path) {
        this.file = new File(path);
    }

    /** Writes the first {@code len} bytes of {@code head} in front of the file. Returns 0, or a negative error. */
    public int fileRebirth(byte[] head, int len) {
        if (file == null || !file.isFile()) return -1;
        if (head == null || len <= 0 || len > head.length) return -2;
        File temp = new File(file.getPath() + ".rebirth");
        try (OutputStream out = new FileOutputStream(temp); InputStream in = new FileInputStream(file)) {
            out.write(head, 0, len);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            temp.delete();
            return -3;
        }
        if (!file.delete() || !temp.renameTo(file)) {
            temp.delete();
            return -4;
        }
        return 0;
    }

    public void freeFildcrypt() {
        file = null;
    }
}
