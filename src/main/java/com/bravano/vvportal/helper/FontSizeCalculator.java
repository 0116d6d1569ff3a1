package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Collection;

// small shared helpers (collections, images, sizes) used across the app
public class FontSizeCalculator {

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /** Takes the bitmap out of the view and frees it. */
    public static void recycle(ImageView imageView) {
        if (imageView == null) return;
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            recycle(((BitmapDrawable) drawable).getBitmap());
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Font size in pixels: the chosen size scaled by the screen factor. */
    public static int calculate(int size, float factor) {
        return Math.round(size * factor);
    }
}
