/*
 * Volley image cache whose storage is the application-wide memoryCache and diskCache on
 * VVPApplication.instance, keyed by Md5Utils.md5String of the URL after any text before "http" is
 * removed. getBitmap tries memory first, then disk, and copies disk hits into memory; putBitmap
 * writes to both. That instance must be set up before Volley calls in.
 */
package com.bravano.vvportal.image;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.Md5Utils;
import com.bravano.vvportal.logs.ErrorLogger;

public class BitmapCache implements ImageLoader.ImageCache {

    private void saveBitmapToMemory(Bitmap bitmap, String md5String) {
        VVPApplication.instance.memoryCache.put(md5String, bitmap);
    }

    // 去掉嵌入的http地址之前的前缀，使缓存键一致
    private String extractHttpUrl(String originalUrl) {
        if (!originalUrl.startsWith("http") && originalUrl.contains("http")) {
            int httpIndex = originalUrl.indexOf("http");
            return originalUrl.substring(httpIndex);
        }
        return originalUrl;
    }

    // 先查内存缓存，未命中再查磁盘缓存
    @Override
    public Bitmap getBitmap(String str) {
        String currentUrl = extractHttpUrl(str);
        String md5String = Md5Utils.md5String(currentUrl);
        Bitmap cachedBitmap = VVPApplication.instance.memoryCache.get(md5String);

        if (cachedBitmap == null) {
            cachedBitmap = VVPApplication.instance.diskCache.get(md5String);
            if (cachedBitmap != null) {
                // Promoting the disk hit means the next lookup for this key is served from memory.
                saveBitmapToMemory(cachedBitmap, md5String);
            }
        }

        return cachedBitmap;
    }

    @Override
    public void putBitmap(String str, Bitmap bitmap) {
        try {
            if (bitmap == null) return;

            String currentUrl = extractHttpUrl(str);
            String md5String = Md5Utils.md5String(currentUrl);
            VVPApplication.instance.memoryCache.put(md5String, bitmap);
            VVPApplication.instance.diskCache.put(md5String, bitmap, str);
        } catch (Exception e) {
            // Failures are logged rather than thrown, so a failing cache write does not propagate
            // to the caller.
            ErrorLogger.log(e);
        }
    }
}
