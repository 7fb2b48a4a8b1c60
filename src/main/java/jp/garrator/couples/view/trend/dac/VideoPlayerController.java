/*
 * Builds a display container around the given player view, registers error and loaded listeners on
 * a new loader, and sends the ad request, all from the constructor. When the loader hands back an
 * ads manager, the manager gets the same error listener and an event listener, and is then
 * initialized; it is started on its LOADED event. pause, resume and destroy act on that manager
 * once it exists. A destroyed flag, read by the callbacks, makes results that arrive after destroy
 * be discarded.
 */
package jp.garrator.couples.view.trend.dac;

import android.content.Context;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsLoader;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManager;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsManagerLoadedEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsRequest;
import jp.co.dorvalio.ma.sdk.api.DACMASDKFactory;

/**
 * Requests one DAC video ad for the cell as soon as it is made and plays it in the given
 * VideoPlayerWithAdPlayback once loaded. Any error of the loader or the manager goes to the
 * listener set with setOnAdErrorListener.
 */
public class VideoPlayerController {

    /** The VAST ad tag; the system property "dac.adTagUrl" points it elsewhere (e.g. this machine). */
    private static String adTagUrl() {
        // Read on each construction, so a property set before a controller is built takes effect
        // for it.
        return System.getProperty("dac.adTagUrl", "YOUR_DAC_AD_TAG_URL");
    }

    private final VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    /**
     * Null until the loader delivers a manager and again after destroy; every use checks for null.
     */
    private DACMASDKAdsManager mAdsManager;
    private DACMASDKAdErrorEvent.AdErrorListener mOnAdErrorListener;
    /**
     * Set by destroy and read by the callbacks, so later results neither start an ad nor reach the
     * outer listener.
     */
    private boolean mDestroyed;

    /**
     * One inner listener is registered on both loader and manager, so the outer listener can be
     * swapped at any time and falls silent after destroy.
     */
    private final DACMASDKAdErrorEvent.AdErrorListener mAdErrorListener = new DACMASDKAdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(DACMASDKAdErrorEvent adErrorEvent) {
            if (mOnAdErrorListener != null && !mDestroyed) {
                mOnAdErrorListener.onAdError(adErrorEvent);
            }
        }
    };

    public VideoPlayerController(Context context, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback) {
        mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
        DACMASDKFactory factory = DACMASDKFactory.getInstance();

        DACMASDKAdDisplayContainer adDisplayContainer = factory.createAdDisplayContainer();
        // The SDK plays through the view's VideoAdPlayer and uses the view itself as the ad
        // container.
        adDisplayContainer.setPlayer(videoPlayerWithAdPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(videoPlayerWithAdPlayback);

        DACMASDKAdsLoader adsLoader = factory.createAdsLoader(context);
        adsLoader.addAdErrorListener(mAdErrorListener);
        adsLoader.addAdsLoadedListener(new DACMASDKAdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(DACMASDKAdsManagerLoadedEvent adsManagerLoadedEvent) {
                // A manager that arrives after destroy is destroyed at once instead of being kept.
                if (mDestroyed) {
                    adsManagerLoadedEvent.getAdsManager().destroy();
                    return;
                }
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                mAdsManager.addAdErrorListener(mAdErrorListener);
                mAdsManager.addAdEventListener(new DACMASDKAdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(DACMASDKAdEvent adEvent) {
                        // Starts only on LOADED, and only while destroy has not cleared the
                        // manager.
                        if (adEvent.getType() == DACMASDKAdEvent.AdEventType.LOADED && mAdsManager != null) {
                            mAdsManager.start();
                        }
                    }
                });
                mAdsManager.init();
            }
        });

        DACMASDKAdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(adTagUrl());
        request.setAdDisplayContainer(adDisplayContainer);
        request.setAdVideoView(videoPlayerWithAdPlayback.getVideoView());
        // Results come back through the listeners registered above.
        adsLoader.requestAds(request);
    }

    public void setOnAdErrorListener(DACMASDKAdErrorEvent.AdErrorListener listener) {
        mOnAdErrorListener = listener;
    }

    public void pause() {
        if (mAdsManager != null) {
            mAdsManager.pause();
        }
    }

    public void resume() {
        if (mAdsManager != null) {
            mAdsManager.resume();
        }
    }

    public void destroy() {
        // The flag is set first, so callbacks that run during or after teardown see it.
        mDestroyed = true;
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
        // The player view is released here too, so this controller ends its playback as well.
        mVideoPlayerWithAdPlayback.release();
    }
}
