/*
 * WebView that loads an ad-call page and receives its result when the page navigates to a
 * pfx-ad-res: URL carrying a URL-encoded JSON array. The client intercepts those URLs, decodes and
 * parses them, and hands the array to the listener set by loadUrl(url, listener). Decode or parse
 * failures, and load errors with negative codes, report an empty array instead. JavaScript and DOM
 * storage are enabled and the cache is off.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class PFXWebView extends WebView {
    private static final String PFX_AD_RESPONSE_SCHEME_WITH_COLON = "pfx-ad-res:";

    /**
     * Replaced on each two-argument loadUrl call; while it is null, results are dropped.
     */
    PFXWebViewAdCallListener mListener;

    public interface PFXWebViewAdCallListener {
        void onAdCallResponse(JSONArray adJsonArray);
    }

    public PFXWebView(Context context) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Disables the cache so each ad call is fetched from the network.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Logger.debug(">>>>>>>>PFXWebView shouldOverrideUrlLoading url " + url);
                boolean ret = false;
                if (TextUtils.isEmpty(url) == false) {
                    // For example, pfx-ad-res:%5B%5D drops the 11-character prefix, decodes %5B%5D
                    // to [], and passes an empty array.
                    if (url.startsWith(PFX_AD_RESPONSE_SCHEME_WITH_COLON)) {
                        try {
                            // URLDecoder also turns + into a space.
                            String jsonStr = URLDecoder.decode(url.substring(PFX_AD_RESPONSE_SCHEME_WITH_COLON.length()), "UTF-8");
                            JSONArray adJsonArray = new JSONArray(jsonStr);
                            if (mListener != null) {
                                mListener.onAdCallResponse(adJsonArray);
                            }
                        } catch (UnsupportedEncodingException uee) {
                            uee.printStackTrace();
                            if (mListener != null) {
                                mListener.onAdCallResponse(new JSONArray());
                            }
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                            if (mListener != null) {
                                mListener.onAdCallResponse(new JSONArray());
                            }
                        }
                        // Returns true for this scheme even after a parse failure, so the WebView
                        // does not try to open it; other URLs return false and load normally.
                        ret = true;
                    }
                }
                return ret;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failedUrl) {
                // WebViewClient error constants are negative, so only those codes report an empty
                // result.
                if (errorCode < 0) {
                    Logger.error("PFXWebView#onReceivedError " + errorCode + " " + failedUrl);
                    if (mListener != null) {
                        mListener.onAdCallResponse(new JSONArray());
                    }
                }
            }
        };
        setWebViewClient(webViewClient);
    }

    public void loadUrl(String url, PFXWebViewAdCallListener listener) {
        // The listener is set before loading so callbacks from this load reach it.
        mListener = listener;
        loadUrl(url);
    }
}
