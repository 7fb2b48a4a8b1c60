/*
 * Keeps one app-wide WebView attached to a LinearLayout and loads ad-call URLs in it, passing the
 * JSONArray the WebView reports back to the caller's listener.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.widget.LinearLayout;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXWebView;

import org.json.JSONArray;

public class PFXAdCallRequestExecutor {
    // ##################################################################
    // Definition
    // ##################################################################
    public interface PFXAdCallQueueManagerListener {
        void onAdCallResponse(JSONArray response);
    }


    static Context sContext;
    public static PFXAdCallRequestExecutor getInstance(Context context) {
        // Each call replaces the stored application context, but the holder class initializes on
        // its first access just below, so the layout and WebView fields are built once with the
        // context from the first call.
        sContext = context.getApplicationContext();
        return InstanceHolder.sInstance;
    }

    private static class InstanceHolder {
         private static final PFXAdCallRequestExecutor sInstance = new PFXAdCallRequestExecutor();
    }

    private PFXAdCallRequestExecutor() {
        mLayout.addView(mWebView);
    }

    LinearLayout mLayout = new LinearLayout(sContext);
    public PFXWebView mWebView = new PFXWebView(sContext);

    public void request(final PFXAdCallQueueManagerListener listener, String url) {
        mWebView.loadUrl(url, new PFXWebView.PFXWebViewAdCallListener() {
            @Override
            public void onAdCallResponse(JSONArray response) {
                listener.onAdCallResponse(response);
            }
        });

    }
}
