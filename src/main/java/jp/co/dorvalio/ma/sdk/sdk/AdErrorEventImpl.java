/*
 * Wraps a single ad error for delivery to error listeners, and compares equal to another instance
 * when both hold the same or equal errors.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;

/**
 * An implementation of the AdErrorEvent interface.
 */
public class AdErrorEventImpl implements DACMASDKAdErrorEvent {
    private DACMASDKAdError adError;

    AdErrorEventImpl(DACMASDKAdError error) {
        this.adError = error;
    }

    @Override
    public DACMASDKAdError getError() {
        return adError;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if the event was built with a null error.
        return this.adError.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AdErrorEventImpl)) {
            return false;
        }
        AdErrorEventImpl d = (AdErrorEventImpl) o;
        // The same reference, including both being null, counts as equal; if only one is null they
        // differ; otherwise the error's own equals decides.
        if (d.adError == this.adError) {
            return true;
        }
        if ((d.adError == null) || (this.adError == null)) {
            return false;
        }
        return d.adError.equals(this.adError);
    }
}
