/*
 * Shows an ad in a fixed 300:250 frame as a FrameLayout whose pixel size and layout params are set
 * at construction. Interface calls are delegated to an AdPresenter. loadAd takes a cached
 * W300_H250 ad, checks that its config for this format exists, wraps it in a SizedAd whose media
 * fills the whole view, and gives the presenter the sized ad followed by an AdView.
 */
package com.elvovia.oemad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

public class OemFiveAdW300H250 extends FrameLayout implements OemFiveAdInterface {
    private static final String TAG = OemFiveAdW300H250.class.toString();
    private static final OemFiveAdFormat FORMAT = OemFiveAdFormat.W300_H250;
    private final int width;
    private final int height;
    private final Context context;
    private final AdPresenter adCore;
    private final AdComponents environment;
    @Nullable
    private SizedAd ad;

    public OemFiveAdW300H250(Context context) {
        // Always throws after super; a placement id is required.
        super(context);
        // ユーザはこのコンストラクタを使うべきではない。
        throw new IllegalArgumentException("please use other constructor.");
    }

    public OemFiveAdW300H250(Context context, String placementId) {
        this(context, placementId, 0);
    }

    public OemFiveAdW300H250(Context context, String placementId, int widthPx) {
        this(context, placementId, widthPx, OemAdImpl.requireInstance().core);
    }

    private OemFiveAdW300H250(Context context, String placementId, int widthPx, AdComponents core) {
        super(context);
        this.context = context;
        this.environment = core;
        // A widthPx of 0 selects 300 dp, and the height keeps the 300:250 ratio with integer
        // division: a density of 3.0 gives 900x750, and a widthPx of 301 gives a height of
        // 75250/300 = 250.
        this.width = widthPx == 0 ? (int)(300 * environment.deviceInfo.getScreenDensity()) : widthPx;
        this.height = this.width * 250 / 300;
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
                // Only the presence of w300H250Config is checked; the media is placed at offset
                // 0,0 with the full view size.
                if (chosen != null && chosen.config != null && chosen.config.w300H250Config != null) {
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
}
