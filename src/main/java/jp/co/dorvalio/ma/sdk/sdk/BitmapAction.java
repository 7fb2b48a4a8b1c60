/*
 * Action that reads the response body of an image request, decodes it with the given parser, and
 * reports through the base class whether that worked.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

class BitmapAction extends Action<Bitmap> {

    private final static String TAG = BitmapAction.class.getSimpleName();

    private final Parser<Bitmap, InputStream> mParser;

    BitmapAction(AdsRequestClient adsRequestClient, Dispatcher dispatcher, Request request,
                 Parser<Bitmap, InputStream> parser, AdsRequestClient.Callback<Bitmap> callback) {

        super(adsRequestClient, dispatcher, request, callback);
        mParser = parser;
    }

    @Override
    public void run() {

        // The result goes into the inherited field, and its isSuccess decides whether the success
        // or the failure path runs.
        result = getBody(origRequest, mParser);

        if (result.isSuccess()) {
            success();
        } else {
            failure();
        }
    }
}
