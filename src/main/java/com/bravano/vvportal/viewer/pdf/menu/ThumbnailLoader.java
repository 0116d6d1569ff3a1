/*
 * Loads one page thumbnail off the UI thread. It reads the page image through
 * ImageUtils.loadEncryptedBitmap at the requested width and height, stores a non-null result in
 * the application memory cache under cacheKey, and then reports the result to its listener along
 * with the target ImageView. The loader never sets the image itself; the listener decides whether
 * to apply it.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.logs.ErrorLogger;

public class ThumbnailLoader implements Runnable {

    private ThumbnailLoadListener listener;
    private ImageView target;
    private String pageUrl;
    private int pageIndex;
    private int width;
    private int height;
    private String sourceKey;
    /**
     * Serves as both the cache entry's key and the key handed back to the listener, which compares
     * it with the view's tag.
     */
    private final String cacheKey;

    public interface ThumbnailLoadListener {
        void onThumbnailLoaded(String key, Bitmap bitmap, ImageView imageView);//缩略图加载完成回调
    }

    //缩列图在线程池中加载。pageUrl，页面图片地址；pageIndex，当前页码；target，最后iv的展示
    //把IMG的长宽、解译码、CacheKey都给接进去
    public ThumbnailLoader(ThumbnailLoadListener listener, String pageUrl, int pageIndex, ImageView target, int width, int height, String sourceKey, String cacheKey) {
        this.pageUrl = pageUrl;
        this.pageIndex = pageIndex;
        this.listener = listener;
        this.target = target;
        this.width = width;
        this.height = height;
        this.sourceKey = sourceKey;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run() {
        try {
            // sourceKey is passed through for reading the page image; width and height set the
            // size of the returned bitmap.
            Bitmap bitmap = ImageUtils.loadEncryptedBitmap(pageUrl, sourceKey, width, height);
            //按指定宽高加载图片，成功后放入缓存
            if (bitmap != null) {
                // Cached even if the thread was interrupted meanwhile, so a later bind of this
                // page finds it without reloading.
                VVPApplication.instance.memoryCache.put(cacheKey, bitmap);
            }
            // An interrupt, such as from shutdownNow, suppresses only the callback; a null bitmap
            // is still reported to the listener.
            if (!Thread.currentThread().isInterrupted()) {//线程未被中断时才回调
                if (listener != null) {
                    listener.onThumbnailLoaded(cacheKey, bitmap, target);
                }
            }
        } catch (Exception e) {
            // Errors from loading, caching or the listener are logged and not rethrown, so the
            // pool thread carries on; after a failed load the view keeps whatever it showed.
            ErrorLogger.log(e);
        }
    }
}
