/*
 * Runs one ad HTTP request and reports the outcome through the Dispatcher, keeping the outcome so
 * success() and failure() can later hand it to the caller's callback. run() fetches and parses the
 * body with an HttpEngineSpec, taken from an injected provider or else a new HttpEngine. An
 * IOException leaves the result null and raises exceptionCount, which drives retries with growing
 * waits until three failures have been counted. The fields result, adError, exceptionCount and
 * future belong to this one instance and carry over across its retries.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;

class Action<T> implements Runnable {
    private static final String TAG = Action.class.getSimpleName();

    private static final int MAX_RETRY_COUNT = 3;
    private static final int BASE_WAIT_MILL_SECONDS = 1000;

    protected final AdsRequestClient client;
    protected final Dispatcher dispatcher;
    protected final Request origRequest;
    protected final AdsRequestClient.Callback<T> callback;

    protected final HttpEngineSpecProvider<T> httpEngineSpecProvider;

    /**
     * Last response from getBody; null when the call threw an IOException, and read back by
     * success().
     */
    Response<T> result;
    DACMASDKAdError adError;

    /**
     * Counts IOExceptions across all retries of this same Action and is never reset, so it serves
     * as both retry counter and backoff exponent.
     */
    int exceptionCount = 0;
    /**
     * Assigned outside this class; cancel() only acts once it is set.
     */
    Future<?> future;

    Action(AdsRequestClient client, Dispatcher dispatcher, Request origRequest,
           AdsRequestClient.Callback<T> callback) {
        this(client, dispatcher, origRequest, callback, null);
    }

    Action(AdsRequestClient client, Dispatcher dispatcher, Request origRequest,
           AdsRequestClient.Callback<T> callback, HttpEngineSpecProvider<T> httpEngineSpecProvider) {
        this.client = client;
        this.dispatcher = dispatcher;
        this.origRequest = origRequest;
        this.callback = callback;
        this.httpEngineSpecProvider = httpEngineSpecProvider;
    }

    @Override
    public void run() {
        result = getBody(origRequest);
        if (result == null) {
            // Retries happen only after the first and second IOExceptions; the third makes
            // shouldRetry false and reports a network error.
            if (shouldRetry()) {
                dispatcher.sendRequestRetry(this, waitMillisForRetry());
            } else {
                this.sendError(DACMASDKAdError.AdErrorType.LOAD, DACMASDKAdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR);
            }
        } else {
            // A response that arrives but is not successful is reported with the same error code
            // as a network failure and is never retried.
            if (result.isSuccess()) {
                sendSuccess();
            } else {
                this.sendError(DACMASDKAdError.AdErrorType.LOAD,
                        DACMASDKAdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR);
            }
        }
    }

    protected Response<T> getBody(Request request) {
        return getBody(request, null);
    }

    protected Response<T> getBody(Request request, Parser<T, InputStream> parser) {
        HttpEngineSpec<T, InputStream> httpEngine = this.getHttpEngine(request);
        return this.getBody(httpEngine, parser);
    }

    protected Response<T> getBody(HttpEngineSpec<T, InputStream> httpEngine,
                                  Parser<T, InputStream> parser) {
        Response<T> response = null;
        try {
            // IOException is caught here and turned into a null return, so callers see failure
            // only as a null Response.
            response = httpEngine.call(parser);
        } catch (IOException e) {
            Logger.d(TAG, e);
            exceptionCount++;
        }
        return response;
    }

    private HttpEngineSpec<T, InputStream> getHttpEngine(Request request) {
        HttpEngineSpec<T, InputStream> httpEngine;
        // An injected provider takes precedence; otherwise each call, including each retry, builds
        // a fresh HttpEngine for the request.
        if (httpEngineSpecProvider != null) {
            httpEngine = httpEngineSpecProvider.provide(request);
        } else {
            httpEngine = new HttpEngine<>(request);
        }
        return httpEngine;
    }

    private boolean shouldRetry() {
        return exceptionCount < MAX_RETRY_COUNT;
    }

    // Exponential backoff: 1s, 2s, 4s, ...
    private long waitMillisForRetry() {
        // Called after exceptionCount has been increased, so the first retry waits 1000 * 2^1 =
        // 2000 ms and the second 4000 ms.
        return (long) (BASE_WAIT_MILL_SECONDS * Math.pow(2, exceptionCount));
    }

    void sendSuccess() {
        dispatcher.sendRequestSuccess(this);
    }

    void sendError() {
        dispatcher.sendRequestFailure(this);
    }

    void sendError(DACMASDKAdError error) {
        // Stored so that failure() can later pass this same error to the callback.
        this.adError = error;
        this.sendError();
    }
    void sendError(DACMASDKAdError.AdErrorType type, DACMASDKAdError.AdErrorCode code) {
        this.sendError(new DACMASDKAdError(type, code));
    }

    void success() {
        callback.onResponse(result);
    }

    void failure() {
       callback.onFailure(adError);
    }

    public void cancel() {
        if (future != null) {
            if (!future.isCancelled()) {
                // Passing false lets a request that is already running finish; only one that has
                // not started is stopped.
                future.cancel(false);
            }
        }
    }

    interface HttpEngineSpecProvider<T> {
        HttpEngineSpec<T, InputStream> provide(Request request);
    }
}
