package jp.garrator.couples.util;

import android.support.v4.util.LruCache;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds one LruCache of views, keyed by string, for the whole process. The views are held weakly,
 * so a cached view does not keep its destroyed Activity from being freed.
 */
public class FragmentViewCache {

    private static LruCache<String, WeakReference<View>> mCache;

    private static FragmentViewCache instance;

    public static FragmentViewCache getInstance() {

        if (instance == null) {
            instance = new FragmentViewCache();
        }

        return instance;
    }

    private FragmentViewCache() {

        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/16th of the available memory for this memory cache.
        int cacheSize = maxMemory / 16;

        // LruCache counts each entry as 1 unless sizeOf is overridden, so this caps the number of
        // views. For example, a 256 MB heap gives 16384.
        mCache = new LruCache<>(cacheSize);
    }

    public View getView(String key) {
        WeakReference<View> view = mCache.get(key);
        return view == null ? null : view.get();
    }

    public void putView(String key, View value) {
        mCache.put(key, new WeakReference<>(value));
    }

}
