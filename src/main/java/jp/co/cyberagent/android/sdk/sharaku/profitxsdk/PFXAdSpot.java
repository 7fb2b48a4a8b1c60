/*
 * Manages one ad slot per tag id: a static map hands out one shared instance per tag, and each
 * instance owns a PFXAdPool that request callbacks fill and fetch methods drain. A fetch dequeues
 * from the pool when it has ads; otherwise it loads through PFXAdRequest and calls itself again
 * after a successful load. Placement positions and the insertion interval from responses are kept
 * in memory and persisted in SharedPreferences per tag id. newDataSource uses them to splice
 * PFXNativeListItem entries into a caller's list. registerViewResource must run before
 * newDataSource, and the first sharedSpot call fixes the static context that every spot uses.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXSharedPreferencesUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.ArrayUtil;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

import org.json.JSONException;

public class PFXAdSpot extends PFXAdSpot_PFXNativeListType {

    /**
     * Set by the first sharedSpot call and not replaced afterwards. Each new spot's pool, every
     * request, every preference access and every list item created here use it.
     */
    private static Context sContext;
    /// key: tag_id, value: PFXAdSpot
    private static HashMap<String, PFXAdSpot> sSharedSpotMap;
    private static final Integer SPOT_MAP_CAPACITY = 10;
    private final static Integer PLCMTCNT_MIN = 5;
    private static final Integer PLCMTCNT_MAX = 32;
    private static final Integer PLCMTCNT_DEFAULT = PLCMTCNT_MIN;
    private static final Integer INTERVAL_INVALID = 0;

    String mTagId;

    /**
     * Starts at PLCMTCNT_MIN and is replaced by each response's clamped value. It is both the pool
     * fill target in canPrepareAd and the batch size for list fetches.
     */
    Integer mPlcmtcnt; //< PLCMTの指定数
    ArrayList<Integer> mAdPositions; //< インサート位置情報
    /**
     * Null until a response sets it or getInterval reads it back. A value of 0 means no
     * interval-based insertion.
     */
    Integer mInterval; //< インサートする広告の間隔

    PFXAdPool mPool;  //< 広告プール


    /// layout
    LayoutInflater mInflater;
    /**
     * A value of 0 means registerViewResource has not run yet, and newDataSource refuses to build
     * a list in that case.
     */
    int mLayoutId;

    /**
     * シェアードインスタンス
     */
    public static PFXAdSpot sharedSpot(Context context, String tagId) {
        // Only the first context is kept; contexts passed in later calls are ignored.
        if (PFXAdSpot.sContext == null) {
            PFXAdSpot.sContext = context;
        }
        PFXAdSpot.addSpot(tagId);
        return PFXAdSpot.sharedSpotMap().get(tagId);
    }

    private static void addSpot(String tagId) {
        if (!PFXAdSpot.sharedSpotMap().containsKey(tagId)) {
            PFXAdSpot.sharedSpotMap().put(tagId, new PFXAdSpot(tagId));
        }
    }

    /**
     * シェアードインスタンス
     */
    private static HashMap<String, PFXAdSpot> sharedSpotMap() {
        if (PFXAdSpot.sSharedSpotMap == null) {
            PFXAdSpot.sSharedSpotMap = new HashMap<>(PFXAdSpot.SPOT_MAP_CAPACITY);
        }
        return PFXAdSpot.sSharedSpotMap;
    }

    /**
     * コンストラクタ
     */
    PFXAdSpot(String tagId) {
        this.mTagId = tagId;
        this.mPool = new PFXAdPool(PFXAdSpot.sContext, this.mTagId);
        this.mPlcmtcnt = PFXAdSpot.PLCMTCNT_MIN;
    }

    /**
     * Returns true only when a network load should start. Both false cases have already notified
     * the listener: with failure for an unsupported OS, and with success when the pool already
     * holds at least mPlcmtcnt ads, e.g. 5 pooled with a target of 5.
     */
    private boolean canPrepareAd(PFXNativeManager.PFXPrepareAdListener listener) {

        // 失敗 古いOS
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (listener != null) {
                listener.onFailure("this devices is not supported.");
            }
            return false;
        }

        // プールの広告数がPLCMTCNT以上の場合は成功
        if (!PFXAdSpot.canFillAd(mPlcmtcnt, mPool.count())) {
            if (listener != null) {
                listener.onSuccess();
            }
            return false; //< すでにPLCMTCNT分の広告がプールされているため、それ以上の広告は取得しない
        }

        return true;
    }

    /**
     * キャッシュ取得せずにAdの素材全てを取得
     */
    void loadAdResourcesNoCache(final PFXNativeManager.PFXPrepareAdListener listener) {
        if (!this.canPrepareAd(listener)) {
            return;
        }

        // Unlike loadAd, no images are requested ahead; ads are pooled as received.
        PFXAdRequest.requestAd(sContext, mTagId, new PFXAdRequest.PFXRequestAdListener() {
            @Override
            public void onResponse(ArrayList<PFXAd> ads, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval) {

                // Clamped into the 5 to 32 range by getPlcmtcnt before any ad of this response is
                // pooled.
                mPlcmtcnt = PFXAdSpot.getPlcmtcnt(plcmtcnt);

                for (PFXAd info: ads) {
                    mPool.enqueue(info);

                    // Positions are replaced when none are held, or when the received list differs
                    // from the held one.
                    // Because this runs per ad, an empty response changes nothing.
                    if ((ArrayUtil.empty(mAdPositions) && !ArrayUtil.empty(adPositions)) ||
                            (!ArrayUtil.empty(adPositions) && !adPositions.equals(mAdPositions))) {
                        // 広告位置が未設定か、受信した位置と異なる場合は更新する
                        setAdPositions(adPositions);
                    }

                    if (interval != INTERVAL_INVALID && interval == mInterval) {
                        continue;
                    }
                    // IntervalはJSONでのパースの値をそのまま格納する
                    setInterval(interval);
                }

                // Success is judged on the pool's non-expired count after enqueuing. A response
                // whose ads are all expired, or an empty response with an empty pool, reports
                // failure with an empty message.
                if (mPool.count() > 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (listener != null) {
                    listener.onFailure(errorMessage);
                }
            }
        });
    }


    /**
     * Adの素材全てを取得
     */
    void loadAd(final PFXNativeManager.PFXPrepareAdListener listener) {
        if (!this.canPrepareAd(listener)) {
            return;
        }

        PFXAdRequest.requestAd(sContext, mTagId, new PFXAdRequest.PFXRequestAdListener() {
            @Override
            public void onResponse(ArrayList<PFXAd> ads, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval) {

                mPlcmtcnt = PFXAdSpot.getPlcmtcnt(plcmtcnt);

                for (PFXAd info: ads) {
                    // Each image URL is requested through the shared Volley ImageLoader with
                    // listeners that ignore the result, so images are fetched before the ad is
                    // shown. The ad is pooled without waiting for them.
                    ImageLoader imageLoader = PFXNetworking.getInstance().getImageLoader(PFXAdSpot.sContext);

                    if (info.getIconImageUrl() != null) {
                        imageLoader.get(info.getIconImageUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    }

                    if (info.getMainImageUrl() != null) {
                        imageLoader.get(info.getMainImageUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    }

                    if (info.getIMarkImageUrl() != null) {
                        imageLoader.get(info.getIMarkImageUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    }

                    mPool.enqueue(info);

                    if ((ArrayUtil.empty(mAdPositions) && ! ArrayUtil.empty(adPositions)) ||
                            (! ArrayUtil.empty(adPositions) && ! adPositions.equals(mAdPositions))) {
                        // 広告位置が未設定か、受信した位置と異なる場合は更新する
                        setAdPositions(adPositions);
                    }

                    if (interval != INTERVAL_INVALID && interval == mInterval) {
                        continue;
                    }
                    // IntervalはJSONでのパースの値をそのまま格納する
                    setInterval(interval);
                }

                if (mPool.count() > 0) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure("");
                    }
                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (listener != null) {
                    listener.onFailure(errorMessage);
                }
            }
        });
    }


    private boolean canFetchAd(PFXNativeManager.PFXFetchAdListener listener) {
        // True only with a non-null listener and at least one non-expired pooled ad. A null
        // listener therefore always takes the load path.
        return !(listener == null || ! (mPool.count() > 0));
    }

    /**
     * ネイティブ向け広告取得
     * 素材はキャッシュを利用する
     */
    public void fetchAd(final PFXNativeManager.PFXFetchAdListener listener) {
        if (this.canFetchAd(listener)) {
            PFXAd info = mPool.dequeue();
            if (info != null) {
                listener.onResponse(info);
            } else {
                listener.onErrorResponse("error");
            }
        } else {
            // An empty pool triggers a load, and onSuccess calls fetchAd again. After a successful
            // load the pool count is above 0, so the retry dequeues unless the pool was drained in
            // between.
            this.loadAd(new PFXNativeManager.PFXPrepareAdListener() {

                @Override
                public void onSuccess() {
                    PFXAdSpot.this.fetchAd(listener);
                }

                @Override
                public void onFailure(String errorMessage) {
                    listener.onErrorResponse(errorMessage);
                }
            });
        }
    }

    /**
     * ネイティブ向け広告取得
     * 素材はキャッシュを利用しない
     */
    public void fetchAdResourcesNoCache(final PFXNativeManager.PFXFetchAdListener listener) {
        // Same flow as fetchAd, but the refill goes through loadAdResourcesNoCache, so no images
        // are requested ahead.
        if (this.canFetchAd(listener)) {
            PFXAd info = mPool.dequeue();
            if (info != null) {
                listener.onResponse(info);
            } else {
                listener.onErrorResponse("error");
            }
        } else {
            this.loadAdResourcesNoCache(new PFXNativeManager.PFXPrepareAdListener() {

                @Override
                public void onSuccess() {
                    PFXAdSpot.this.fetchAdResourcesNoCache(listener);
                }

                @Override
                public void onFailure(String errorMessage) {
                    listener.onErrorResponse(errorMessage);
                }
            });
        }
    }

    /**
     * リスト広告取得
     */
    void fetchAdsResourcesNoCache( final PFXNativeManager.PFXFetchAdsListener listener) {
        if (listener == null) {
            return;
        }
        // Returns up to mPlcmtcnt ads in one batch; for example, 3 non-expired pooled ads with
        // mPlcmtcnt 5 give a list of 3.
        if (mPool.count() > 0) {
            LinkedList<PFXAd> ads = mPool.dequeue(mPlcmtcnt);
            if (ads != null && !ads.isEmpty()) {
                listener.onResponse(ads);
            } else {
                listener.onErrorResponse("error");
            }
        } else {
            this.loadAdResourcesNoCache(new PFXNativeManager.PFXPrepareAdListener() {

                @Override
                public void onSuccess() {
                    PFXAdSpot.this.fetchAdsResourcesNoCache(listener);
                }

                @Override
                public void onFailure(String errorMessage) {
                    listener.onErrorResponse(errorMessage);
                }
            });
        }
    }


    /**
     * 既存の DataSource にAdを挿入する
     * Note: Adは同じインスタンスを複数インサートせず, 各インサート広告毎に新しいインスタンスを生成して下さい
     */
    ArrayList<Object> newDataSource(ArrayList src) {
        ArrayList<Object> dst;

        // Both the inflater and the layout must come from registerViewResource first. Otherwise an
        // error is logged and null is returned instead of a list.
        if (mInflater == null || mLayoutId == 0) {
            Log.e("", "\u4e8b\u524d\u306bregisterViewResource\u3092\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044");
            return null;
        }

        if (ArrayUtil.empty(src)) {
            dst = new ArrayList<>();
            return dst;
        }

        ArrayList<Integer> adPositions = this.getAdPositions();
        Integer interval = this.getInterval();


        //　adPositionsが空の場合はそのままのリストを返す
        if (ArrayUtil.empty(adPositions)) {
            // The caller's list itself is returned, not a new one, so any ad items already in it
            // stay where they are.
            dst = src;
            return dst;
        }

        ArrayList<PFXNativeListItem> preAds = new ArrayList<>();
        dst = new ArrayList<>();

        int srcSize = src.size();
        // Existing PFXNativeListItem entries are pulled out so they can be reused at the new
        // positions. All other entries keep their order in dst.
        for (int i=0; i<srcSize; i++) {
            if (this.isTypePFXNativeListItem(src.get(i).getClass())) {
                preAds.add((PFXNativeListItem) src.get(i));
            } else {
                dst.add(src.get(i));
            }
        }


        // 広告位置に広告を配置し、広告が残る場合はintervalに基づいて最後の位置以降に追加する
        Integer poolAndPreAdsCnt = this.mPool.count() + preAds.size() ;

        // Pooled ads plus reusable items bound how many positions are filled. For example, 2
        // pooled and 1 reused give 3, so positions [2, 6, 10, 14] are cut to [2, 6, 10].
        if (poolAndPreAdsCnt > 0) {
            if (adPositions.size() > poolAndPreAdsCnt) {
                ArrayList<Integer> tmp = new ArrayList<>(adPositions.subList(0, poolAndPreAdsCnt));
                adPositions.clear();
                adPositions = tmp;
            }
            int adPositionsSize = adPositions.size();
            // Positions are indexes into the growing dst and are applied in list order, so each
            // insert shifts later content. The loop stops at the first position at or past the
            // current end.
            for (int i=0; i<adPositionsSize; i++) {
                int adPosition = adPositions.get(i);
                if (adPosition >= dst.size()) {
                    break;
                }
                PFXNativeListItem item;
                // The i-th reused item fills the i-th position. Once reused items run out, new
                // items are created, and each one fetches its ad when its view is requested.
                if (preAds.size() > i) {
                    item = preAds.get(i);
                } else {
                    item = new PFXNativeListItem(sContext, mTagId, mInflater, mLayoutId);
                }
                dst.add(adPosition, item);
            }


            // Nothing more is added when the interval is 0 or when every countable ad already has
            // a position. This also keeps a 0 interval away from the division in
            // countWillInsertAd.
            if (interval.intValue() == INTERVAL_INVALID || adPositions.size() >= poolAndPreAdsCnt) {
                return dst;
            }

            // intervalに基づいて、追加可能な個数を算出する
            Collections.sort(adPositions);
            // Example: dst of 20, sorted positions [2, 5], 5 countable ads and interval 4 give (20
            // - 5) / 4 = 3, capped at 5 - 2 = 3. Items then go in at 9, 13 and 17.
            int optionAdCount = countWillInsertAd(dst, adPositions, poolAndPreAdsCnt, interval);
            int lastAdPosition = adPositions.get(adPositionsSize-1);
            for (int i=1; i<=optionAdCount; i++) {
                PFXNativeListItem item = new PFXNativeListItem(sContext, mTagId, mInflater, mLayoutId);
                dst.add(lastAdPosition+(interval * i), item);
            }
        }
        return dst;
    }






    void registerViewResource(int layoutId, LayoutInflater inflater) {
        this.mLayoutId = layoutId;
        this.mInflater = inflater;
    }

    /**
     * True while the pool holds fewer ads than the target; for example, 4 pooled with a target of
     * 5 allows another load.
     */
    static boolean canFillAd(Integer plcmtcnt, Integer poolCount) {
        return (poolCount < plcmtcnt);
    }

    /**
     * Clamps the response count: 0 or a negative value gives the default 5, 3 becomes 5, 40
     * becomes 32, and 12 stays 12.
     */
    static Integer getPlcmtcnt(Integer poolSize) {
        if (poolSize <= 0) { //< デフォルト
            poolSize = PFXAdSpot.PLCMTCNT_DEFAULT;
        } else if (poolSize < PFXAdSpot.PLCMTCNT_MIN) { //< プール枚数 < 最低件数
            poolSize = PFXAdSpot.PLCMTCNT_MIN;
        } else if (poolSize > PFXAdSpot.PLCMTCNT_MAX) { //< プール枚数 > 最大件数
            poolSize = PFXAdSpot.PLCMTCNT_MAX;
        }
        return poolSize;
    }


    /**
     * PFXNativeListItemがインサートされる単位か返却
     */
    boolean isTypePFXNativeListItem(Class clazz) {
        // Loads the class by name through this class's loader and compares exact classes, so
        // subclasses do not match. A failed lookup yields false.
        try {
            Class<?> classLoaded = getClass().getClassLoader().loadClass("jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeListItem");
            if (clazz == classLoaded ) {
                return true;
            }
        } catch (ClassNotFoundException ignored) { }
        return false;
    }




    /**
     * 広告位置の設定
     */
    void setAdPositions(ArrayList adPositions) {
        // Positions are persisted per tag id, and getAdPositions reads them back only when the
        // in-memory list is empty.
        PFXSharedPreferencesUtil.setArrayList(
                sContext,
                adPositions,
                "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead",
                "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.adpositions.key." + mTagId);
        this.mAdPositions = adPositions;
    }

    ArrayList getAdPositions() {
        try {
            // The stored list is read only when ArrayUtil.empty reports the in-memory list as
            // empty. On a JSON error the stack trace is printed and the current value, possibly
            // null, is returned.
            if (ArrayUtil.empty(this.mAdPositions)) {
                this.mAdPositions = PFXSharedPreferencesUtil.getArrayList(
                        sContext,
                        "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead",
                        "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.adpositions.key." + mTagId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.mAdPositions;
    }

    /**
     * 広告インターバル
     */
    void setInterval(Integer interval) {
        // Persisted per tag id. getInterval reads this value back when the in-memory value is 0.
        PFXSharedPreferencesUtil.setInteger(
                sContext,
                interval,
                "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead",
                "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.interval.key." + mTagId);

        this.mInterval = interval;
    }

    Integer getInterval() {
        // A stored value is read back when nothing, or 0, is held in memory, and the result is
        // kept in mInterval.
        if (mInterval == null || mInterval.intValue() == INTERVAL_INVALID) {
            mInterval = PFXSharedPreferencesUtil.getInteger(
                    sContext,
                    "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead",
                    "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.interval.key." + mTagId);
        }
        return mInterval;
    }

}
