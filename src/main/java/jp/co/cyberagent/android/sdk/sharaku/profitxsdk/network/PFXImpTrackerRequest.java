/*
 * Sends an impression tracker URL through the shared PFXUrlRequest request path.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

public class PFXImpTrackerRequest extends PFXUrlRequest {
    public static void request(Context context, String impTrackerUrl) { PFXUrlRequest.request(context, impTrackerUrl);}
}
