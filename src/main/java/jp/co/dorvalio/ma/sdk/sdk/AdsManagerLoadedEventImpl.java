/*
 * Carries an AdsManagerImpl in the loaded event, exposes it under the public manager type, and
 * lets package code swap the ad data it plays.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManager;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManagerLoadedEvent;

class AdsManagerLoadedEventImpl implements DACMASDKAdsManagerLoadedEvent {

    private AdsManagerImpl adsManager;

    AdsManagerLoadedEventImpl(AdsManagerImpl adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public DACMASDKAdsManager getAdsManager() {
        return adsManager;
    }

    /**
     * Replaces the manager's ad data in place, and the manager's later sends use the new data.
     */
    void refreshAdData(AdData adData) {
        adsManager.setAdData(adData);
    }
}
