package com.elvovia.oemad;

/**
 * What every ad view of this library offers the app.
 */
public interface OemFiveAdInterface {
    void setListener(OemFiveAdListener listener);

    OemFiveAdListener getListener();

    /** Starts loading; the listener hears onOemFiveAdLoad or onOemFiveAdError. */
    void loadAd();

    String getSlotId();

    OemFiveAdState getState();

    void enableSound(boolean enableSound);

    boolean isSoundEnabled();

    /** The ad parameter of the loaded ad, or null before one is loaded. */
    String getAdParameter();
}
