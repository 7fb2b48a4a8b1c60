/*
 * Presents up to two full-screen controllers, one per orientation, as a single interstitial. Each
 * controller is created only if its orientation is in the shared configuration's format set.
 * Loading and sound calls go to every controller that exists, getState merges their states, and
 * show picks the controller that matches the current device orientation. Each controller reports
 * to its own FormatListener, which forwards events to the one app listener in listenerRef. That
 * listener merges the two load callbacks into one, and while the other orientation may still
 * succeed it holds back or thins out errors.
 */
package com.elvovia.oemad;

import android.app.Activity;
import android.support.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class OemFiveAdInterstitial implements OemFiveAdInterface {
    private static final String TAG = OemFiveAdInterstitial.class.toString();
    private final String slotId;
    private final DeviceInfo deviceInfo;
    @Nullable
    private final OemFiveAdController landscapeAd;
    @Nullable
    private final OemFiveAdController portraitAd;
    /**
     * Read on every controller callback, so the app listener can be replaced at any time; while it
     * is null, events are dropped.
     */
    private AtomicReference<OemFiveAdListener> listenerRef = new AtomicReference<>(null);
    /**
     * Becomes true once the app listener has received onOemFiveAdLoad; from then on every error is
     * reported.
     */
    private boolean shown = false;
    /**
     * Counts the errors seen while shown is false, both controllers exist and an app listener is
     * set.
     */
    private int errorCount = 0;

    private OemFiveAdInterstitial(
            Activity activity, String placementId, AdComponents core) {
        this.slotId = placementId;
        this.deviceInfo = core.deviceInfo;
        Set<OemFiveAdFormat> formats = core.config.formats;

        // If neither format is configured, getState and getAdParameter return null, isSoundEnabled
        // returns false and show returns false.
        if (formats.contains(OemFiveAdFormat.INTERSTITIAL_LANDSCAPE)) {
            this.landscapeAd = new OemFiveAdController(
                    OemFiveAdFormat.INTERSTITIAL_LANDSCAPE, activity, placementId, core);
            this.landscapeAd.setListener(new FormatListener(OemFiveAdFormat.INTERSTITIAL_LANDSCAPE));
        } else {
            this.landscapeAd = null;
        }
        if (formats.contains(OemFiveAdFormat.INTERSTITIAL_PORTRAIT)) {
            this.portraitAd = new OemFiveAdController(
                    OemFiveAdFormat.INTERSTITIAL_PORTRAIT, activity, placementId, core);
            this.portraitAd.setListener(new FormatListener(OemFiveAdFormat.INTERSTITIAL_PORTRAIT));
        } else {
            this.portraitAd = null;
        }
    }

    public OemFiveAdInterstitial(Activity activity, String placementId) {
        this(activity, placementId, OemAdImpl.requireInstance().core);
    }

    @Override
    public OemFiveAdListener getListener() {
        return listenerRef.get();
    }

    @Override
    public void setListener(OemFiveAdListener listener) {
        this.listenerRef.set(listener);
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public boolean isSoundEnabled() {
        // Reports the landscape controller's setting when it exists, otherwise the portrait one's,
        // and false when there is neither.
        return this.landscapeAd != null ? this.landscapeAd.isSoundEnabled() :
                this.portraitAd != null ? this.portraitAd.isSoundEnabled() : false;
    }

    @Override
    public void enableSound(boolean soundEnabled) {
        // Applied to both controllers so their sound settings stay in step.
        if (this.landscapeAd != null) this.landscapeAd.enableSound(soundEnabled);
        if (this.portraitAd != null) this.portraitAd.enableSound(soundEnabled);
    }

    @Override
    public OemFiveAdState getState() {
        OemFiveAdState lState = this.landscapeAd == null ? null : this.landscapeAd.getState();
        OemFiveAdState pState = this.portraitAd == null ? null : this.portraitAd.getState();

        // With only one controller, its state is returned as is.
        if (lState == null) return pState;
        if (pState == null) return lState;
        // With both controllers, the order of precedence is NOT_LOADED, LOADING, SHOWING, CLOSED,
        // ERROR; LOADED is returned only when neither is in any of those. For example, landscape
        // LOADED with portrait ERROR gives ERROR.
        if (lState == OemFiveAdState.NOT_LOADED || pState == OemFiveAdState.NOT_LOADED) {
            return OemFiveAdState.NOT_LOADED;
        } else if (lState == OemFiveAdState.LOADING || pState == OemFiveAdState.LOADING) {
            return OemFiveAdState.LOADING;
        } else if (lState == OemFiveAdState.SHOWING || pState == OemFiveAdState.SHOWING) {
            return OemFiveAdState.SHOWING;
        } else if (lState == OemFiveAdState.CLOSED || pState == OemFiveAdState.CLOSED) {
            return OemFiveAdState.CLOSED;
        } else if (lState == OemFiveAdState.ERROR || pState == OemFiveAdState.ERROR) {
            return OemFiveAdState.ERROR;
        } else {
            return OemFiveAdState.LOADED;
        }
    }

    @Override
    public String getAdParameter() {
        // With both controllers, this returns the parameter of whichever one is SHOWING or CLOSED,
        // checking landscape first, and null before either has been shown.
        if (this.portraitAd != null && this.landscapeAd != null) {
            OemFiveAdState lState = this.landscapeAd.getState();
            OemFiveAdState pState = this.portraitAd.getState();
            if (lState == OemFiveAdState.SHOWING || lState == OemFiveAdState.CLOSED) {
                return this.landscapeAd.getAdParameter();
            } else if (pState == OemFiveAdState.SHOWING || pState == OemFiveAdState.CLOSED) {
                return this.portraitAd.getAdParameter();
            } else {
                return null;
            }
        } else if (this.landscapeAd != null) {
            return this.landscapeAd.getAdParameter();
        } else if (this.portraitAd != null) {
            return this.portraitAd.getAdParameter();
        } else {
            return null;
        }
    }

    @Override
    public void loadAd() {
        // Both loads start together, and each controller reports through its own FormatListener.
        if (this.landscapeAd != null) this.landscapeAd.loadAd();
        if (this.portraitAd != null) this.portraitAd.loadAd();
    }

    public boolean show() {
        // Only the controller for the current orientation is tried, with no fallback to the other
        // one; an orientation that is neither constant returns false.
        int orientation = deviceInfo.getOrientation();
        switch (orientation) {
            case SlotType.PORTRAIT:
                return portraitAd != null && portraitAd.show2();
            case SlotType.LANDSCAPE:
                return landscapeAd != null && landscapeAd.show2();
            default:
                return false;
        }
    }

    /**
     * One listener per controller; it remembers the format so that onOemFiveAdError can tell which
     * orientation failed, and it always passes the wrapper, not the controller, to the app.
     */
    private final class FormatListener implements OemFiveAdListener {
        private final OemFiveAdFormat format;

        FormatListener(OemFiveAdFormat format) {
            this.format = format;
        }

        @Override
        public final void onOemFiveAdLoad(OemFiveAdInterface ad) {
            // Nothing is recorded while no app listener is set, so a later load callback can still
            // deliver the event.
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                // With both controllers, the merged state is LOADED only after both have loaded,
                // so the app gets a single load event; shown stops duplicates.
                if (getState() == OemFiveAdState.LOADED) {
                    if (!shown) {
                        shown = true;
                        appListener.onOemFiveAdLoad(OemFiveAdInterstitial.this);
                    }
                }
            }
        }

        @Override
        public final void onOemFiveAdError(OemFiveAdInterface ad, OemFiveAdListener.ErrorCode error) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                OemFiveAdFormat f = this.format;
                boolean report = true;
                // Errors are filtered only when both controllers exist and nothing has loaded yet;
                // with one controller, every error is reported. For example, landscape fails while
                // portrait is LOADING, so the count is 1 and the error is held; portrait then
                // fails while landscape is ERROR, so the count is 2 and the error is reported.
                if (landscapeAd != null && portraitAd != null) {
                    if (shown) {
                        report = true;
                    } else {
                        OemFiveAdState lState = landscapeAd.getState();
                        OemFiveAdState pState = portraitAd.getState();
                        // While the other orientation is still NOT_LOADED or LOADING, this error
                        // is held back and counted in errorCount.
                        if (f == OemFiveAdFormat.INTERSTITIAL_LANDSCAPE &&
                                (pState == OemFiveAdState.NOT_LOADED || pState == OemFiveAdState.LOADING)) {
                            // landscapeError only. リクエストが生きてるので後は任せておく
                            ++errorCount;
                            report = false;
                        } else if (f == OemFiveAdFormat.INTERSTITIAL_PORTRAIT &&
                                (lState == OemFiveAdState.NOT_LOADED || lState == OemFiveAdState.LOADING)) {
                            // portraitError only
                            // 残り一方を待つ
                            ++errorCount;
                            report = false;
                        } else {
                            // normal unexpected case
                            ++errorCount;
                            // Reports every second counted error, held ones included: the 2nd,
                            // the 4th, and so on.
                            report = (errorCount % 2) == 0; // 2 回に 1 回にする
                        }
                    }
                }
                if (report) {
                    appListener.onOemFiveAdError(OemFiveAdInterstitial.this, error);
                }
            }
        }

        @Override
        public final void onOemFiveAdClick(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdClick(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdClose(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdClose(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdStart(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdStart(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdPause(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdPause(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdResume(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdResume(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdViewThrough(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdViewThrough(OemFiveAdInterstitial.this);
            }
        }

        @Override
        public final void onOemFiveAdReplay(OemFiveAdInterface ad) {
            OemFiveAdListener appListener = listenerRef.get();
            if (appListener != null) {
                appListener.onOemFiveAdReplay(OemFiveAdInterstitial.this);
            }
        }
    }
}
