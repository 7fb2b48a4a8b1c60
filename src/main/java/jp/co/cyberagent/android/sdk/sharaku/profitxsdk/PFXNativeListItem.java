/*
 * Represents one ad slot in a list. getView inflates the registered layout and binds an ad to it,
 * fetching one through the tag's shared PFXAdSpot when none is cached. Requests run on the UI
 * thread via PFXThreadUtil, and only one is in flight per item; the most recent waiting view is
 * the one bound when it returns. After each successful fetch the spot is asked to refill its pool.
 * clear drops the cached ad so the next getView fetches a new one.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

/**
 * PFXAd その物
 */
public class PFXNativeListItem extends PFXNativeListItem_AdView {

    /* package */ Context mContext;
    /* package */ String mTagId;
    /* package */ PFXAd mInfo;
    /* package */ boolean mRequestAdLoading;
    /* package */ View mPendingView;

    /// layout
    /* package */ LayoutInflater mInflater;
    /* package */ int mViewResourceId;

    public PFXNativeListItem(Context context, String tagId, LayoutInflater inflater, int viewResourceId) {
        this.mContext = context;
        this.mTagId = tagId;
        this.mInflater = inflater;
        this.mViewResourceId = viewResourceId;
    }

    public View getView() {
        // A new view is inflated without a parent on every call, so each caller gets its own view
        // to bind.
        final View templateView = mInflater.inflate(this.mViewResourceId, null);
        fetchAd(templateView);
        return templateView;
    }

    /**
     * 広告を取得してビューに反映する
     */
    void fetchAd(final View view) {
        // キャッシュがある場合はロードする
        if (mInfo != null) {
            this.loadInfo(mContext, this.mInfo, view);
            return;
        }


        // リクエスト中の場合は待つ
        mPendingView = view;
        if (mRequestAdLoading) {
            // While a request is in flight, the latest view is bound when the response arrives.
            return;
        }
        mRequestAdLoading = true;


        // 通信リクエスト
        PFXNativeManager.PFXFetchAdListener listener = new PFXNativeManager.PFXFetchAdListener() {
            @Override
            public void onResponse(PFXAd info) {
                mRequestAdLoading = false;
                if (info != null) { // 失敗してもnullがバインドされるだけ
                    mInfo = info;
                    // The impression is sent only when an ad is first received. Later getView
                    // calls reuse mInfo with no request and no new impression.
                    mInfo.sendImpression(mContext);
                }
                loadInfo(mContext, info, mPendingView);
                mPendingView = null;
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                // The pending view stays set until the next fetchAd call replaces it.
                mRequestAdLoading = false;
            }
        };

        // The application context is passed on, so if this is the first sharedSpot call, that
        // context is the one stored statically.
        fetchAd(mContext.getApplicationContext(), mTagId, listener);
    }

    void fetchAd(final Context context, final String tagId, final PFXNativeManager.PFXFetchAdListener listener) {
        Logger.debug(PFXNativeListItem.class, "fetchAd", "tagId " + tagId);

        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PFXAdSpot spot = PFXAdSpot.sharedSpot(context, tagId);
                spot.fetchAd(new PFXNativeManager.PFXFetchAdListener() {
                    @Override
                    public void onResponse(PFXAd info) {
                        listener.onResponse(info);

                        // あらたに広告プールしておく
                        PFXAdSpot spot = PFXAdSpot.sharedSpot(context, tagId);
                        // With a null listener, loadAd skips silently when the pool is already at
                        // its target.
                        spot.loadAd(null);
                    }

                    @Override
                    public void onErrorResponse(String errorMessage) {
                        listener.onErrorResponse(errorMessage);
                    }
                });
            }
        });
    }

    void clear() {
        this.mInfo = null;
    }
}
