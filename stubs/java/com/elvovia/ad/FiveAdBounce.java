// Stand-in for the Five ad SDK's bounce ad over a WebView (com.elvovia.ad is not in the tree; ad
// services are not rebuilt). It serves no ad: loadAd() answers the listener with NO_FILL, and
// nothing is ever drawn over the target view.
package com.elvovia.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class FiveAdBounce implements FiveAdInterface {

    private final String mSlotId;
    private FiveAdListener mListener;

    public FiveAdBounce(Activity activity, String slotId, int width, int height) {
        mSlotId = slotId;
    }

    public void setListener(FiveAdListener listener) {
        mListener = listener;
    }

    public void setTargetView(WebView webView) {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFiveAdError(FiveAdBounce.this, FiveAdListener.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    public void destroy() {
        mListener = null;
    }

    @Override
    public String getSlotId() {
        return mSlotId;
    }
}
