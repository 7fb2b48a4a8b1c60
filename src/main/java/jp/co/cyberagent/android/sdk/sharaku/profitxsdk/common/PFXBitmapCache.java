/*
 * Serves Volley's ImageLoader from an LruCache keyed by URL. get and put go straight to the LRU,
 * which evicts the least recently used bitmaps once the total size passes the limit.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache of ImageLoader, limited to an eighth of the heap.
 */
public class PFXBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public PFXBitmapCache() {
        // The limit and sizeOf are both in KB, so a 256 MB heap gives 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
