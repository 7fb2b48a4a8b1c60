/*
 * Process-wide in-memory cache of Sticon records keyed by identity, held in a synchronized map.
 * putAll loads every record on a background thread and returns at once. Until that load finishes,
 * getSticon returns null for ids that are not yet cached. Entries are never removed, and a later
 * put with the same id replaces the earlier one.
 */
package jp.garrator.couples.util;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.garrator.couples.model.Sticon;

public class SticonCache {
    private static SticonCache instance = new SticonCache();

    public static SticonCache getInstance() {
        return instance;
    }

    private Map<Long, Sticon> cache = Collections.synchronizedMap(new HashMap<Long, Sticon>());
    private SticonCache(){};

    public Sticon getSticon(long key) {
        return cache.get(key);
    }
    public void putSticon(long sticonId, Sticon sticon) {
        cache.put(sticonId, sticon);
    }
    public void putAll() {

        // THREAD_POOL_EXECUTOR runs the load in parallel with other AsyncTasks instead of queuing
        // it behind them on the serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (Sticon sticon : Sticon.findAll()) {
                    SticonCache.getInstance().putSticon(sticon.getIdentity(), sticon);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
