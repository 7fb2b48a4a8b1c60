/*
 * A single process-wide instance wraps an LruCache of bitmaps keyed by string, with both size and
 * limit measured in kilobytes.
 */
package jp.garrator.couples.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 表示サイズに縮小したスティコン画像のメモリキャッシュ
 */
public class SticonBitmapCache {
    private static final SticonBitmapCache instance = new SticonBitmapCache();

    /** 最大メモリの1/16をキロバイト単位で使う */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Uses the same kilobyte unit as the limit; for example, a 100x100 ARGB_8888 bitmap is
            // 40,000 bytes and counts as 39. Because of integer division, a bitmap under 1 KB
            // counts as 0.
            return bitmap.getByteCount() / 1024;
        }
    };

    private SticonBitmapCache() {
    }

    public static SticonBitmapCache getInstance() {
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
