package com.bravano.vvportal.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravano.vvportal.helper.CacheFileUtils;

import java.io.File;

// bitmaps kept as files in the image cache directory, named by the md5 of their url
public class DiskBitmapCache {

    public Bitmap get(String md5) {
        File f = new File(CacheFileUtils.getImgCacheDir(), md5);
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public void put(String md5, Bitmap bitmap, String url) {
        CacheFileUtils.saveBitmapAsJpeg(bitmap, new File(CacheFileUtils.getImgCacheDir(), md5));
    }
}
