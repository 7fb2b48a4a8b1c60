/*
 * Caches the device's Google advertising ID for request URL macros. run() fetches it through Play
 * services. provide() returns the cached value, or an empty string before that or when tracking is
 * limited. One process-wide instance is created lazily with the application context.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class GoogleAdIdProvider implements Runnable, AdIdProvider {
    private static GoogleAdIdProvider googleAdIdProvider;

    private final Context context;
    private String adId;

    /**
     * Only the first call's context is used. Later calls return the same instance whatever context
     * they pass.
     */
    static GoogleAdIdProvider with(Context context) {
        if (googleAdIdProvider == null) {
            synchronized (GoogleAdIdProvider.class) {
                if (googleAdIdProvider == null) {
                    googleAdIdProvider = new GoogleAdIdProvider(context);
                }
            }
        }

        return googleAdIdProvider;
    }

    private GoogleAdIdProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String provide() {
        return adId == null ? "" : adId;
    }

    @Override
    public void run() {
        // getAdvertisingIdInfo is a blocking call, so run() is the entry point to execute on a
        // worker thread. Any of the three failures is printed and leaves the cached ID unchanged.
        try {
            AdvertisingIdClient.Info advertisingIdInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(context);
            setAdId(getAdId(advertisingIdInfo));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    static String getAdId(AdvertisingIdClient.Info info) {
        // The ID is kept only when info exists and limit-ad-tracking is off. Otherwise null is
        // stored, which provide() turns into an empty string.
        boolean setFlag = info == null ? false : !info.isLimitAdTrackingEnabled();
        return setFlag ? info.getId() : null;
    }
}
