/*
 * Shared request client. with returns one instance that is created on the first call, and its
 * constructor starts fetching the advertising ID in the background. Each execute path first
 * prepares the request by attaching the ad ID provider, then submits the Action to the Dispatcher
 * and returns it. The three factory methods decide whether a plain, VAST or bitmap Action handles
 * the response.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

class AdsRequestClientImpl implements AdsRequestClient {

    private static AdsRequestClientImpl instance;
    final Dispatcher dispatcher = Dispatcher.instance;

    final Context context;
    private final GoogleAdIdProvider adIdProvider;

    public static AdsRequestClientImpl with(Context context) {

        // Only the context passed on the first call is used; later calls return the existing
        // instance and ignore their argument.
        if (instance == null) {
            instance = new AdsRequestClientImpl(context);
        }

        return instance;
    }

    private AdsRequestClientImpl(Context context) {

        // Keeps the application context, so the long-lived instance holds no reference to the
        // caller's Activity or other short-lived context.
        this.context = context.getApplicationContext();
        this.adIdProvider = GoogleAdIdProvider.with(context);
        // Submitted at construction so the ID lookup runs in the background rather than blocking
        // the caller.
        dispatcher.performRunnable(adIdProvider);     //非同期AdID取得
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public <T> Action<T> execute(Request request, Callback<T> listener) {
        return execute(request, createAction(request, listener));
    }

    @Override
    public Action<AdData> executeAdData(Request request, Parser<AdData, InputStream> parser,
                                        Callback<AdData> listener) {
        return execute(request, createVastAction(request, parser, listener));
    }

    @Override
    public Action<Bitmap> executeBitmap(Request request, Parser<Bitmap, InputStream> parser,
                                        Callback<Bitmap> listener) {

        return execute(request, createBitmapAction(request, parser, listener));
    }

    /**
     * Preparing comes before submitting, so each action's request has the ad ID provider set when
     * the dispatcher runs it.
     */
    private <T> Action<T> execute(Request request, Action<T> action) {

        prepareRequest(request);
        dispatcher.sendRequestSubmit(action);
        return action;
    }

    @Override
    public void prepareRequest(Request request) {
        request.setAdIdProvider(adIdProvider);
    }

    <T> Action<T> createAction(Request request, Callback<T> listener) {
        return new Action<>(this, dispatcher, request, listener);
    }

    Action<AdData> createVastAction(Request request, Parser<AdData, InputStream> parser,
                                    Callback<AdData> listener) {

        return new VastAction(this, dispatcher, request, parser, listener);
    }

    Action<Bitmap> createBitmapAction(Request request, Parser<Bitmap, InputStream> parser,
                                      Callback<Bitmap> listener) {

        return new BitmapAction(this, dispatcher, request, parser, listener);
    }
}
