/*
 * Starts an ad request from a DACMASDKAdsRequest and reports the outcome to at most one loaded
 * listener and one error listener. requestAds checks the request, its tag URL and its display
 * container, then creates a new AdData and an AdsManagerImpl wired to the container's player. It
 * then has the client fetch the tag URL with a VastParser that fills that same AdData. On success
 * the event built before the fetch goes to the loaded listener; on failure the error is wrapped in
 * an AdErrorEventImpl.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.content.Context;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdDisplayContainer;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsLoader;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdsRequest;
import jp.co.dorvalio.ma.sdk.sdk.util.Preconditions;

public class AdsLoaderImpl implements DACMASDKAdsLoader {
    private static final String TAG = AdsLoaderImpl.class.getSimpleName();

    private final Context context;
    private final AdsRequestClientImpl client;

    private DACMASDKAdsLoader.AdsLoadedListener adsLoadedListener;
    private DACMASDKAdErrorEvent.AdErrorListener adErrorListener;
    private AdData adData;
    private AdsManagerLoadedEventImpl adsManagerLoadedEventImpl;
    private DACMASDKAdsRequest adsRequest;

    private DACMASDKAdDisplayContainer adDisplayContainer;
    String adTagUrl;

    public AdsLoaderImpl(Context context) {
        // Holds the application context, so the loader keeps no reference to the short-lived
        // context passed in.
        this.context = context.getApplicationContext();
        this.adData = new AdData();
        this.client = AdsRequestClientImpl.with(this.context);
    }

    @Override
    public void addAdsLoadedListener(DACMASDKAdsLoader.AdsLoadedListener listener) {
        // Replaces any earlier listener, since only one is kept.
        adsLoadedListener = listener;
    }

    @Override
    public void addAdErrorListener(DACMASDKAdErrorEvent.AdErrorListener listener) {
        adErrorListener = listener;
    }

    @Override
    public void requestAds(DACMASDKAdsRequest adsRequest) {
        this.adsRequest =
                Preconditions.checkNotNull(adsRequest, "DACMASDKAdsRequest is null");

        this.adTagUrl =
                Preconditions.checkNotNull(adsRequest.getAdTagUrl(), "adTagUrl is null");

        this.adDisplayContainer =
                Preconditions.checkNotNull(adsRequest.getAdDisplayContainer(), "DACMASDKAdDisplayContainer is null");

        // Order matters: the new AdData must be in place before createAdsManager and before the
        // VastParser is built, so the manager and the parser share one instance. createAdsManager
        // also reads adDisplayContainer and adsRequest, which are assigned above.
        adData = new AdData();
        adsManagerLoadedEventImpl = new AdsManagerLoadedEventImpl(createAdsManager());

        Request request = new Request(adTagUrl);
        client.executeAdData(request, new VastParser(this.adData), new AdsRequestClient.Callback<AdData>() {
            @Override
            public void onResponse(Response<AdData> response) {
                successAdRequest(response.getResult());
            }
            @Override
            public void onFailure(DACMASDKAdError error) {
                failureAdRequest(error);
            }
        });
    }

    @Override
    public void contentComplete() {
        Logger.d(TAG, "contentComplete");
    }

    private AdsManagerImpl createAdsManager() {
        TrackingEventDelegate trackingEventDelegate = new TrackingEventDelegateImpl(client);
        // The manager shares the loader's client and its dispatcher, so its requests go through
        // the same client as the ad fetch.
        AdsManagerImpl adsManagerImpl = new AdsManagerImpl(client, client.dispatcher, adData, adDisplayContainer.getPlayer(), trackingEventDelegate, adsRequest);
        adsManagerImpl.addCallbackToVideoAdPlayer();
        return adsManagerImpl;
    }

    private void successAdRequest(AdData result) {
        // With no listener registered, a loaded result is dropped without notice; the result
        // argument is not read because the manager already holds the filled AdData.
        if (adsLoadedListener != null) {
            adsLoadedListener.onAdsManagerLoaded(adsManagerLoadedEventImpl);
        }
    }

    private void failureAdRequest(DACMASDKAdError error) {
        // Dispatch the AD ERROR event.
        if (adErrorListener != null) {
            AdErrorEventImpl adErrorEvent = new AdErrorEventImpl(error);
            adErrorListener.onAdError(adErrorEvent);
        }
    }
}
