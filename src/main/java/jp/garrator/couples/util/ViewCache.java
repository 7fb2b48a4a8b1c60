/*
 * Holds views keyed by integer index in an LRU cache, which drops the least recently used entries
 * once full. flush empties it.
 */
package jp.garrator.couples.util;

import android.support.v4.util.LruCache;
import android.view.View;

public class ViewCache {

    private LruCache<Integer, View> mCache;
    public ViewCache(){

        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        // maxMemory is in KB, so a 256 MB heap gives 262144 / 16 = 16384. With LruCache's default
        // size of one per entry, this caps the number of entries.
        final int cacheSize = maxMemory / 16;
        mCache = new LruCache<Integer, View>(cacheSize);
    }

    public View getView(int idx){
        return mCache.get(idx);
    }

    public void putView(int idx, View view){
        mCache.put(idx, view);
    }

    public void flush(){
        mCache.evictAll();
    }
}
