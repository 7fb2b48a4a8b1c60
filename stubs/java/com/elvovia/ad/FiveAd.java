// Stand-in for the Five ad SDK (com.elvovia.ad), which is not in the tree and, as an ad service,
// is not rebuilt. It serves no ad, so its settings change nothing.
package com.elvovia.ad;

import android.content.Context;

public class FiveAd {

    private static FiveAd sSingleton;

    private FiveAd() {
    }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (sSingleton == null) {
            sSingleton = new FiveAd();
        }
    }

    public static synchronized FiveAd getSingleton() {
        if (sSingleton == null) {
            throw new IllegalStateException("call initialize() first.");
        }
        return sSingleton;
    }

    public void enableLoading(boolean enableLoading) {
    }
}
