/*
 * Fetches a bitmap from the application's bitmapCache on a background thread and passes it to a
 * BitmapLoadListener with the cache key and URL it was built with. The listener is dropped after
 * delivery or cancellation.
 */
package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private BitmapLoadListener listener;

    private final String cacheKey;
    private final String imageUrl;

    public BitmapLoadTask(String cacheKey, String imageUrl, BitmapLoadListener listener) {
        this.cacheKey = cacheKey;
        this.imageUrl = imageUrl;
        this.listener = listener;
    }

    protected Bitmap loadBitmapInBackground(Void... params) {
        if (TextUtils.isEmpty(cacheKey) || TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        // The lookup uses imageUrl; cacheKey only gates the lookup and is echoed back.
        // TextUtils.isEmpty treats null and "" alike, so either missing value yields a null
        // bitmap.
        return VVPApplication.instance.bitmapCache.getBitmap(imageUrl);
    }

    protected void onBitmapLoaded(Bitmap result) {
        if (listener != null) {
            listener.onLoaded(result, cacheKey, imageUrl);
        }

        listener = null;
    }

    protected void handleCancelled(Bitmap result) {
        super.onCancelled(result);
        listener = null;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmapInBackground(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        listener = null;
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        handleCancelled(bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onBitmapLoaded(result);
    }

    public interface BitmapLoadListener {
        void onLoaded(Bitmap bitmap, String cacheKey, String imageUrl);
    }
}
