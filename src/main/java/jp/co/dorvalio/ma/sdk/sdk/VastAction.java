/*
 * Fetches a VAST response and follows wrapper redirects until it gets an ad without an unresolved
 * wrapper. Each pass parses the body into result with the parser. A wrapper's VAST tag URI becomes
 * the next request, which the client prepares, and the redirect counter grows. The dispatcher is
 * told of success once a non-wrapper result arrives. A failed or empty fetch, a wrapper with no
 * URI, or too many redirects each end in a LOAD error.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.io.InputStream;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.model.vast.Wrapper;

class VastAction extends Action<AdData> {
    private static final String TAG = VastAction.class.getSimpleName();
    private static final int MAX_WRAPPER_REDIRECT = 5;

    private final Parser<AdData, InputStream> parser;

    /**
     * Counts the wrappers followed. The loop stops when this reaches MAX_WRAPPER_REDIRECT (5), so
     * at most five fetches happen, and the fifth must not be a wrapper or the too-many-redirects
     * error is sent.
     */
    int redirectCount = 0;

    VastAction(AdsRequestClient client, Dispatcher dispatcher, Request origRequest, Parser<AdData, InputStream> parser, AdsRequestClient.Callback<AdData> callback, HttpEngineSpecProvider<AdData> httpEngineSpecProvider) {
        super(client, dispatcher, origRequest, callback, httpEngineSpecProvider);
        this.parser = parser;
    }

    VastAction(AdsRequestClient client, Dispatcher dispatcher, Request origRequest, Parser<AdData, InputStream> parser, AdsRequestClient.Callback<AdData> callback) {
        this(client, dispatcher, origRequest, parser, callback, null);
    }

    @Override
    public void run() {
        Request next = origRequest;
        while (shouldRedirect()) {
            result = getBody(next, parser);
            // エラーハンドリング
            if (result == null || !result.isSuccess() || result.getResult() == null) {
                sendError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR);
                return;
            }

            // Wrapperがある場合は取得して次のリクエストを生成
            AdData adData = result.getResult();
            Wrapper wrapper = adData.unresolvedWrapperAd();
            if (wrapper != null) {
                String nextVast = wrapper.getVastAdTagURI();
                if (nextVast != null) {
                    next = createRequest(nextVast);
                    redirectCount++;
                } else {
                    sendError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.VAST_ASSET_NOT_FOUND);
                    return;
                }
            } else {
                // result still holds the final parsed AdData when the dispatcher receives this
                // action.
                dispatcher.sendRequestSuccess(this);
                return;
            }
        }
        sendError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.VAST_TOO_MANY_REDIRECTS);
    }

	private boolean shouldRedirect() {
		return redirectCount < MAX_WRAPPER_REDIRECT;
	}

	private Request createRequest(String nextVast) {
		Request request = new Request(nextVast);
		client.prepareRequest(request);
		return request;
	}
}
