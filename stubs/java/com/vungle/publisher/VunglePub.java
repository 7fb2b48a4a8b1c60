// Stand-in for the Vungle Publisher SDK's VunglePub, which can't be had here. It has no ad to play:
// isAdPlayable() is false, and playAd reports onAdUnavailable to the listeners.
package com.vungle.publisher;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private final List<EventListener> mListeners = new CopyOnWriteArrayList<>();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId) {
        return true;
    }

    /** Replaces the listeners, as the SDK does. */
    public void setEventListeners(EventListener... listeners) {
        mListeners.clear();
        mListeners.addAll(Arrays.asList(listeners));
    }

    public void removeEventListeners(EventListener... listeners) {
        mListeners.removeAll(Arrays.asList(listeners));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd(AdConfig config) {
        for (EventListener listener : mListeners) {
            listener.onAdUnavailable("No ad available");
        }
    }
}
