package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** An ad that knows where to draw it inside a frame of a given size. */
final class SizedAd {
    @NonNull
    public final Ad ad;
    /** The format the ad should be shown as. */
    public final OemFiveAdFormat adFormat;
    /** Left coordinate of MediaView in px. */
    public final int movieXPx;
    /** Top coordinate of MediaView in px. */
    public final int movieYPx;
    /** Width of MediaView in px. */
    public final int movieWidthPx;
    /** Height of MediaView in px. */
    public final int movieHeightPx;
    /** Width of the ad unit frame that embeds MediaView in px. */
    public final int adUnitWidthPx;
    /** Height of the ad unit frame that embeds MediaView in px. */
    public final int adUnitHeightPx;
    /** Start of impression event in milliseconds */
    public long startTimestampMs = 0L;

    /**
     * All coordinates and sizes are stored as given, without range checks. startTimestampMs is the
     * only mutable field. It stays 0 until an IMPRESSION event is sent for a presenter holding
     * this SizedAd.
     */
    public SizedAd(
        @NonNull final Ad ad,
        final OemFiveAdFormat adFormat,
        final int movieXPx,
        final int movieYPx,
        final int movieWidthPx,
        final int movieHeightPx,
        final int adUnitWidthPx,
        final int adUnitHeightPx) {
        this.ad = ad;
        this.adFormat = adFormat;
        this.movieXPx = movieXPx;
        this.movieYPx = movieYPx;
        this.movieWidthPx = movieWidthPx;
        this.movieHeightPx = movieHeightPx;
        this.adUnitWidthPx = adUnitWidthPx;
        this.adUnitHeightPx = adUnitHeightPx;
    }

    @Override
    public final String toString() {
        // The output includes startTimestampMs, so it changes after an impression.
        return "SizedAd"
            + "{"
            + "ad="
            + this.ad
            + ", adFormat="
            + this.adFormat
            + ", movieXPx="
            + this.movieXPx
            + ", movieYPx="
            + this.movieYPx
            + ", movieWidthPx="
            + this.movieWidthPx
            + ", movieHeightPx="
            + this.movieHeightPx
            + ", adUnitWidthPx="
            + this.adUnitWidthPx
            + ", adUnitHeightPx="
            + this.adUnitHeightPx
            + ", startTimestampMs="
            + this.startTimestampMs
            + '}';
    }

    @Nullable
    public final Ad.Config2.ControlButtonConfig getAdAsset() {
        // Returns null when the ad has no config, when the config for this format is null, or when
        // the format is not listed. A null adFormat throws NullPointerException at the switch once
        // ad.config is set.
        Ad.Config2.ControlButtonConfig res = null;
        if (this.ad.config != null) {
            switch (this.adFormat) {
                case INTERSTITIAL_LANDSCAPE:
                    res = (this.ad.config.interstitialLandscapeConfig != null)
                        ? this.ad.config.interstitialLandscapeConfig.controlButtonConfig
                        : null;
                    break;
                case INTERSTITIAL_PORTRAIT:
                    res = (this.ad.config.interstitialPortraitConfig != null)
                        ? this.ad.config.interstitialPortraitConfig.controlButtonConfig
                        : null;
                    break;
                case IN_FEED:
                    res = (this.ad.config.inFeedConfig != null) ? this.ad.config.inFeedConfig
                        .controlButtonConfig : null;
                    break;
                case BOUNCE:
                    res = (this.ad.config.bounceConfig != null) ? this.ad.config.bounceConfig
                        .controlButtonConfig : null;
                    break;
                case W320_H180:
                    res = (this.ad.config.w320H180Config != null) ? this.ad.config.w320H180Config
                        .controlButtonConfig : null;
                    break;
                case W300_H250:
                    res = (this.ad.config.w300H250Config != null) ? this.ad.config.w300H250Config
                        .controlButtonConfig : null;
                    break;
            }
        }
        return res;
    }
}
