package com.bravano.vvportal.image;

import android.graphics.Bitmap;

// bitmap work done off the main thread: a blurred, downscaled copy of a picture (backgrounds behind covers)
public class BitmapLoader {

    /** Scales src down by sampleSize, then box-blurs it (horizontal and vertical pass) with the given radius. */
    public static Bitmap blurBitmap(Bitmap src, int radius, int sampleSize) {
        int sample = Math.max(1, sampleSize);
        int w = Math.max(1, src.getWidth() / sample);
        int h = Math.max(1, src.getHeight() / sample);
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blurPass(pixels, tmp, w, h, radius, 1, w);
        blurPass(tmp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // averages each pixel with its neighbours within radius along one direction (step), line by line (lineStep)
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
