/*
 * Base LinearLayout for ad views. It keeps the tag ID, listener, custom XML attributes and a
 * one-shot refresh timer. pause, resume, detach and attach start and stop that timer. Subclasses
 * supply the actual rotation by overriding setAdRotation, which does nothing here. Access to
 * mRefreshTimer is synchronised on the view because timer tasks run on the Timer's own thread.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

public class PFXAdView extends LinearLayout {
    /**
     * Namespace used to tell platform attributes apart from custom ones.
     */
    private static final String SCHEMAS_ANDROID_COM = "http://schemas.android.com/apk/res/android";
    Context mContext;

    int mRefreshInterval;
    /**
     * Replaced in the constructor, and null when the view is built without an AttributeSet.
     */
    HashMapEX mAttrs = new HashMapEX();
    Timer mRefreshTimer;

    String mTagId;

    boolean mIsPaused = false;
    /**
     * Set on detach only if a timer was pending, so attach restarts rotation just in that case.
     */
    boolean mRestartOnAttach = false;

    public interface PFXAdViewListener {
        void onLoad(PFXAd info);

        void onFailedToLoad(String message);
    }

    PFXAdViewListener mListener;
    String mDefaultSponsoredByMessage;

    public PFXAdView(Context context) {
        this(context, null);
    }

    public PFXAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAttrs = createMapFromAttributeSet(attrs);
        // Interval in milliseconds, here 30000, until a subclass replaces it.
        mRefreshInterval = 30 * 1000; // 最初は 次の呼び出しまで30秒空けます。
        Logger.debug("PFXAdView(Context context, AttributeSet attrs)");
    }

    /**
     * For example, layout_width in the Android namespace is dropped, while a custom profitx_tagid
     * is kept under its local name.
     */
    public static HashMapEX createMapFromAttributeSet(AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }

        HashMapEX params = new HashMapEX();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            // Only attributes outside the Android namespace are collected
            if (attrs.getAttributeValue(SCHEMAS_ANDROID_COM, attrs.getAttributeName(i)) == null) {
                params.put(attrs.getAttributeName(i), attrs.getAttributeValue(i));
            }
        }

        return params;
    }

    public void pause() {
        mIsPaused = true;
        stopRefreshTimer();
    }

    public void resume() {
        mIsPaused = false;
        setAdRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (this) {
            // Read before stopRefreshTimer, because stopping sets the timer to null and would hide
            // whether one was running.
            mRestartOnAttach = mRefreshTimer != null;
        }
        stopRefreshTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRestartOnAttach && !mIsPaused) {
            // Cleared so that a later attach without a new detach does not start rotation again.
            mRestartOnAttach = false;
            setAdRotation();
        }
    }

    /**
     * Hook for subclasses; the base view never schedules a refresh.
     */
    void setAdRotation() {
        // do nothing
    }

    // RefreshTimer
    synchronized void startRefreshTimer(TimerTask task, final int delay) {
        // A delay of 0 means no refresh. An existing timer makes this a no-op, so at most one task
        // is pending.
        if (delay == 0 || mRefreshTimer != null) {
            return;
        }

        // A daemon timer, so its thread does not keep the process alive; the task runs once, not
        // repeatedly.
        mRefreshTimer = new Timer(true);
        mRefreshTimer.schedule(task, delay);
    }

    // RefreshTimer
    synchronized void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            // Nulled so the next startRefreshTimer can create a fresh timer.
            mRefreshTimer = null;
        }
    }

    public void setListener(PFXAdViewListener listener) {
        mListener = listener;
    }

    public void setDefaultSponsoredByMessage(String message) {
        // PFXNativeAdView copies this message onto each ad it loads.
        mDefaultSponsoredByMessage = message;
    }

    public String getDefaultSponsoredByMessage() {
        return mDefaultSponsoredByMessage;
    }
}
