/*
 * Blurs a Bitmap off the UI thread with BitmapLoader.blurBitmap and hands the result to a
 * BitmapCallback, together with the requestId, tag and key given at construction. The callback is
 * cleared after delivery and on cancellation, so it is called at most once.
 */
package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.image.BitmapLoader;

public class BitmapDecodeTask extends AsyncTask<Object, Void, Bitmap> {
    private BitmapCallback callback;
    private final int requestId;
    private String tag;
    private final String key;

    public BitmapDecodeTask(int requestId, String tag, String key, BitmapCallback callback) {
        this.callback = callback;
        this.requestId = requestId;
        this.tag = tag;
        this.key = key;
    }

    /**
     * Params must be an Integer radius, an Integer sample size and the source Bitmap, in that
     * order. A null source or an already cancelled task yields null without blurring.
     */
    protected Bitmap decodeInBackground(Object... params) {
        int radius = (int) params[0];
        int sampleSize = (int) params[1];
        Bitmap source = (Bitmap) params[2];

        if (source == null || isCancelled()) return null;

        return BitmapLoader.blurBitmap(source, radius, sampleSize);
    }

    protected void handleCancelled(Bitmap result) {
        super.onCancelled(result);
        callback = null;
    }

    protected void handleResult(Bitmap result) {
        if (callback != null) {
            callback.onBitmapReady(requestId, tag, key, result);
        }

        callback = null;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        return decodeInBackground(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback = null;
    }

    @Override
    protected void onCancelled(Bitmap result) {
        handleCancelled(result);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        handleResult(result);
    }

    public interface BitmapCallback {
        void onBitmapReady(int requestId, String tag, String key, Bitmap result);
    }
}
