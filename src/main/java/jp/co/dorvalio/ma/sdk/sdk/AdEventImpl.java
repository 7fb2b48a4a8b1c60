/*
 * Pairs an ad with an event type for delivery to listeners, and create() is a static shortcut for
 * the constructor. Two events are equal only when they hold the very same AdData instance and the
 * same event type.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAd;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdEvent;

class AdEventImpl implements DACMASDKAdEvent {
    AdData adData;
    DACMASDKAdEvent.AdEventType adEventType;

    static DACMASDKAdEvent create(AdData adInfo, DACMASDKAdEvent.AdEventType type) {
        return new AdEventImpl(adInfo, type);
    }

    public AdEventImpl(AdData adData, DACMASDKAdEvent.AdEventType adEventType) {
        this.adData = adData;
        this.adEventType = adEventType;
    }

    @Override
    public DACMASDKAd getAd() {
        return this.adData;
    }

    @Override
    public DACMASDKAdEvent.AdEventType getType() {
        return this.adEventType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The instanceof check also rejects null.
        if (!(o instanceof AdEventImpl)) {
            return false;
        }
        AdEventImpl d = (AdEventImpl) o;
        return (d.adData == this.adData) && (d.adEventType == this.adEventType);
    }
}
