/*
 * Callback contract through which a viewer reports page selection, rendered page bitmaps, a ready
 * resource with its path and key, refresh requests and completion.
 */
package com.bravano.vvportal.viewer.callback;

import android.graphics.Bitmap;

public interface ViewerCallback {

    void onPageSelected(int index);

    void onPageRendered(Bitmap bitmap);

    void onResourceReady(String fileName, String path, String encryptKey);

    void onRefresh();

    void onDone();
}
