/*
 * Package contract for sending ad requests. Each execute variant takes a Request and a Callback
 * and returns the Action that runs it; the AdData and Bitmap variants also take a Parser for the
 * response stream. Callback receives either a Response or a DACMASDKAdError.
 */
package jp.co.dorvalio.ma.sdk.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;

public interface AdsRequestClient {

    Context getContext();

    void prepareRequest(Request request);

    <T> Action<T> execute(Request request, Callback<T> listener);

    Action<AdData> executeAdData(Request request, Parser<AdData, InputStream> parser, Callback<AdData> listener);

    Action<Bitmap> executeBitmap(Request request, Parser<Bitmap, InputStream> parser, Callback<Bitmap> listener);

    public interface Callback<T> {

        void onResponse(Response<T> response);

        void onFailure(DACMASDKAdError adError);
    }
}
