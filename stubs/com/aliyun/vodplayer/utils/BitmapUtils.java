// Stand-in for com.aliyun.vodplayer.utils.BitmapUtils of the Aliyun player SDK: saves a bitmap as a JPEG file.
package com.aliyun.vodplayer.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static String bitmap2File(Bitmap bitmap, String name, String dir) {
        if (bitmap == null || dir == null) return null;
        File file = new File(dir, name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
