/*
 * Shows an ad in a fixed 320:180 frame as a FrameLayout whose pixel size and layout params are set
 * at construction. Interface calls are delegated to an AdPresenter. loadAd takes a cached
 * W320_H180 ad, checks that its config for this format exists, wraps it in a SizedAd covering the
 * whole view, and gives the presenter the sized ad followed by an AdView. The advertiser name and
 * the logical size can be read once an ad has loaded.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

public class OemFiveAdW320H180 extends FrameLayout implements OemFiveAdInterface {
    private static final String TAG = OemFiveAdW320H180.class.toString();
    private static final OemFiveAdFormat FORMAT = OemFiveAdFormat.W320_H180;
    private final int width;
    private final int height;
    private final Context context;
    private final AdPresenter adCore;
    private final AdComponents environment;
    @Nullable
    private SizedAd ad;

    public OemFiveAdW320H180(Context context) {
        // Always throws after super; a placement id is required.
        super(context);
        // ユーザはこのコンストラクタを使うべきではない。
        throw new IllegalArgumentException("please use other constructor.");
    }

    public OemFiveAdW320H180(Context context, String placementId) {
        this(context, placementId, 0);
    }

    public OemFiveAdW320H180(Context context, String placementId, int widthPx) {
        this(context, placementId, widthPx, OemAdImpl.requireInstance().core);
    }

    private OemFiveAdW320H180(Context context, String placementId, int widthPx, AdComponents core) {
        super(context);
        this.context = context;
        this.environment = core;
        // A widthPx of 0 selects 320 dp; the height keeps the 320:180 ratio with integer division,
        // so a density of 2.0 gives 640x360 and a widthPx of 100 gives 18000/320 = 56.
        this.width = widthPx == 0 ? (int)(320 * environment.deviceInfo.getScreenDensity()) : widthPx;
        this.height = this.width * 180 / 320;
        this.adCore = new AdPresenter(this, this.context, placementId, this,
                environment.adCache, environment.urlFactory, environment.adSession,
                environment.errorCode, environment.initialized);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // The size is applied here, before any load, so the view reserves its space even while
        // empty.
        this.setLayoutParams(layoutParams);
    }

    @Override
    public OemFiveAdListener getListener() {
        return adCore.getListener();
    }

    @Override
    public void setListener(OemFiveAdListener listener) {
        adCore.setListener(listener);
    }

    @Override
    public String getSlotId() {
        return adCore.placementId;
    }

    @Override
    public boolean isSoundEnabled() {
        return adCore.soundEnabled.get();
    }

    @Override
    public void enableSound(boolean soundEnabled) {
        adCore.setSoundEnabled(soundEnabled);
    }

    @Override
    public OemFiveAdState getState() {
        return adCore.getState();
    }

    @Override
    public String getAdParameter() {
        return adCore.getLandingUrl();
    }

    @Override
    public void loadAd() {
        // Nothing happens unless the presenter agrees to start loading.
        if (adCore.startLoading()) {
            // lookup
            Either<OemFiveAdListener.ErrorCode, Ad> result = environment.adCache.fetchCachedAd(FORMAT, getSlotId());
            // A Left result carries the error code, which is reported with no message.
            if (result.isLeft()) {
                adCore.onError(result.left, null);
                return;
            } else {
                Ad chosen = result.right;
                // Only the presence of w320H180Config is checked; the media fills the view at
                // offset 0,0.
                if (chosen != null && chosen.config != null && chosen.config.w320H180Config != null) {
                    // Stored so that getAdvertiserName can read the loaded ad later.
                    ad = new SizedAd(chosen, FORMAT, 0, 0, width, height, width, height);
                    adCore.onSizedAdLoaded(ad);
                    adCore.attachAdView(new AdView(context, ad, null, this, adCore));
                } else {
                    // Also reached when the cache returns no ad; the message names the format and
                    // the slot.
                    adCore.onError(OemFiveAdListener.ErrorCode.INTERNAL_ERROR,
                            TAG + ": selectToShow(" + FORMAT + ", " + getSlotId() + ") chose ad" +
                                    chosen + ", but config is corrupted.");
                }
            }
        }
    }

    @NonNull
    public String getAdvertiserName() {
        // Never returns null: an empty string is returned before a load or when the ad has no
        // advertiser name.
        if (ad != null && ad.ad != null && ad.ad.advertiserName != null) {
            return ad.ad.advertiserName;
        } else {
            return "";
        }
    }

    public int getLogicalWidth() {
        // Before the first layout, getWidth returns 0; once loaded, the width fixed in the
        // constructor is reported instead, otherwise the measured value, which may be 0.
        int width = super.getWidth();
        if (width == 0 && getState() == OemFiveAdState.LOADED) {
            // not yet rendered, return width of the ad instead.
            return this.width;
        }
        return width;
    }

    public int getLogicalHeight() {
        // Same rule as getLogicalWidth, using the height derived from the 320:180 ratio.
        int height = super.getHeight();
        if (height == 0 && getState() == OemFiveAdState.LOADED) {
            // not yet rendered, return height of the ad instead.
            return this.height;
        }
        return height;
    }
}
