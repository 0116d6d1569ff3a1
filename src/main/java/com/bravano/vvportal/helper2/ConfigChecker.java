/*
 * Static checks on covers and configuration. One builds a 100x100 cover thumbnail from the
 * application's memory or disk bitmap cache. The rest test whether configuration values are filled
 * in, where an empty value or "-1" counts as unset.
 */
package com.bravano.vvportal.helper2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.Md5Utils;

public class ConfigChecker {

    /**
     * The cache key is the MD5 string of the URL. The memory cache is tried first and the disk
     * cache only on a miss. A hit is scaled to 100x100 with filtering. A null or empty URL, or a
     * miss in both caches, returns null.
     */
    public static Bitmap getCoverThumbnail(String coverUrl) {
        Bitmap cover = null;
        if(!TextUtils.isEmpty(coverUrl)){
            String key = Md5Utils.md5String(coverUrl);
            cover = VVPApplication.instance.memoryCache.get(key);
            if (cover == null) {
                cover = VVPApplication.instance.diskCache.get(key);
            }
            if (cover != null) cover = Bitmap.createScaledBitmap(cover,100, 100, true);
        }

        return cover;
    }

    public static boolean isKeySet() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isIdSet() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isKeyAndIdSet() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1")
                && !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isQqAppIdSet() {
        return !TextUtils.isEmpty("YOUR_QQ_APP_ID") && !"YOUR_QQ_APP_ID".equals("-1");
    }

    /**
     * True only when both XG resource strings are non-empty and differ from "-1". Reading them
     * needs the application instance to exist.
     */
    public static boolean isXgConfigured() {

        String xgAccessKey = VVPApplication.instance.getString(R.string.xg_access_key);
        String xgAccessId = VVPApplication.instance.getString(R.string.xg_access_id);

        return !TextUtils.isEmpty(xgAccessKey) && !xgAccessKey.equals("-1")
                && !TextUtils.isEmpty(xgAccessId) && !xgAccessId.equals("-1");
    }
}
