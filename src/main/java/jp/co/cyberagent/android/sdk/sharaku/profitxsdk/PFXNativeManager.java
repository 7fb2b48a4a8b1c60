/*
 * Public singleton entry point for native ads. Each request method hops onto the UI thread through
 * PFXThreadUtil and delegates to the PFXAdSpot shared for a context and tag ID. That spot is the
 * state that prepareAd, fetchAd, fetchAds and the list-data helpers have in common. Static helpers
 * send impression tracker URLs and handle ad taps, opening either the link itself or the Play
 * Store page for a bundle. Logger verbosity is set once, when the singleton is first built.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXImpTrackerRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXUrlRequest;

// PFXNativeManagerは ユーザーに公開する
// ・ネイティブ広告の取得
// ・ネイティブ広告のリクエスト
// ・ネイティブ広告のインプレッションの送信
// ・クリック時の動作
// ・その他、以上の機能のためのインターフェースや内部実装メソッドの呼び出し

public class PFXNativeManager extends PFXNativeManager_NativeViewTag {

    /**
     * Callback for a single ad, used by fetchAd and by PFXNativeAdView.
     */
    public interface PFXFetchAdListener {
        void onResponse(PFXAd AdContent);

        void onErrorResponse(String message);
    }

    /**
     * Callback for prepareAd, which reports only success or a failure message.
     */
    public interface PFXPrepareAdListener {
        void onSuccess();

        void onFailure(String message);
    }

    /**
     * Callback for several ads, passed straight through to the spot by fetchAds.
     */
    public interface PFXFetchAdsListener {
        void onResponse(LinkedList<PFXAd> AdList);

        void onErrorResponse(String message);
    }

    // -- -- -- Singleton GoF
    public static PFXNativeManager getInstance() {
        // The nested holder class is initialised only on the first call here, and class
        // initialisation creates exactly one instance even when several threads call at once.
        return InstanceHolder.sInstance;
    }

    private static class InstanceHolder {
        private static final PFXNativeManager sInstance = new PFXNativeManager();
    }

    /**
     * Runs once, on the first getInstance call. Static methods such as sendImpression do not load
     * the holder, so calling them first leaves the log level as it was.
     */
    private PFXNativeManager() {
        PFXBuildConfigure.PFXBuildEnv buildEnv = PFXBuildConfigure.PFX_NATIVE_AD_ENV;
        if (buildEnv != PFXBuildConfigure.PFXBuildEnv.DEV && buildEnv != PFXBuildConfigure.PFXBuildEnv.STG) {
            Logger.setLevel(0);
        } else {
            Logger.setLevel(4);
        }
    }

    // ----------------------------------------------------
    // 純広告・PFX共通
    // ----------------------------------------------------

    // -- -- -- プリロード いっぱいいっぱいの ロードandキャッシング
    public void prepareAd(final Context context, final String tagId, final PFXPrepareAdListener listener) {
        // The short form always caches resources, passing true.
        prepareAd(context, tagId, listener, true);
    }

    /**
     * 広告情報と画像をキャッシュする
     *
     * @param isResourcesCache 画像をキャッシュするかしないか
     */
    public void prepareAd(final Context context, final String tagId, final PFXPrepareAdListener listener, final boolean isResourcesCache) {
        // An empty or null tag ID is ignored on the UI thread, and the listener is not called.
        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                Logger.debug(PFXNativeManager.class, "prepareAd", "tagId " + tagId);

                if (TextUtils.isEmpty(tagId) == false) {
                    // true goes to loadAd; false goes to loadAdResourcesNoCache.
                    if (isResourcesCache) {
                        PFXAdSpot.sharedSpot(context, tagId).loadAd(listener);
                    } else {
                        PFXAdSpot.sharedSpot(context, tagId).loadAdResourcesNoCache(listener);
                    }
                }
            }
        }));
    }

    // -- -- --
    // 広告単体取得
    public void fetchAd(final Context context, final String tagId, final PFXFetchAdListener listener) {
        Logger.debug(PFXNativeManager.class, "fetchAd", "tagId " + tagId);
        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                // Unlike prepareAd, there is no tag ID check here; the ID reaches sharedSpot as
                // given. The adapter forwards both callbacks unchanged.
                PFXAdSpot.sharedSpot(context, tagId).fetchAdResourcesNoCache(new PFXFetchAdListener() {
                    @Override
                    public void onResponse(PFXAd info) {
                        listener.onResponse(info);
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        listener.onErrorResponse(error);
                    }
                });
            }
        }));
    }

    // -- -- --
    // 広告複数取得
    public void fetchAds(final Context context, final String tagId, final PFXFetchAdsListener listener) {
        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                Logger.debug(PFXNativeManager.class, "fetchAds", "tagId " + tagId);

                PFXAdSpot spot = PFXAdSpot.sharedSpot(context, tagId);
                // The caller's listener goes to the spot directly, without an adapter.
                spot.fetchAdsResourcesNoCache(listener);
            }
        }));
    }

    // -- -- --
    // インプレッションの送信
    public static void sendImpression(final Context context, final ArrayList<String> impTracker) {
        // Static, so it works without the singleton.
        Logger.debug(PFXNativeManager.class, "sendImpression", "impTracker " + impTracker);
        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                // インプレッションの計測 複数送信
                if (impTracker != null && impTracker.isEmpty() == false) {
                    // A null or empty list sends nothing; each entry, duplicates included, gets
                    // its own request.
                    for (String t : impTracker) {
                        PFXImpTrackerRequest.request(context, t);
                    }
                }
            }
        }));
    }

    // -- -- --
    // 広告クリック動作
    public static void onTap(final Context context, final String linkUrl, final String bundle) {
        Logger.debug(PFXNativeManager.class, "onTap", "linkUrl " + linkUrl);

        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                // 広告のクリックを感知
                if (TextUtils.isEmpty(linkUrl) == false) {
                    // An empty bundle opens the link URL itself; a non-empty bundle sends the user
                    // to the store page instead.
                    if (TextUtils.isEmpty(bundle)) {
                        Uri uri = Uri.parse(linkUrl);

                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
                        // an Activity, for example the application context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        openPlayStore(context, linkUrl, bundle);
                    }
                }
            }
        }));
    }

    // -- -- --
    private static void openPlayStore(final Context context, final String linkUrl, final String bundle) {
        // Posts again to the UI thread even though onTap already runs there.
        PFXThreadUtil.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse("market://details?id=" + bundle);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // The link URL is requested only after startActivity returns. If the store
                    // activity fails to start, the exception skips this request and is only
                    // logged.
                    PFXUrlRequest.request(context, linkUrl);
                } catch (Exception ex) {
                    Logger.error(ex.getLocalizedMessage());
                }
            }
        }));
    }
    // ----------------------------------------------------

    // ----------------------------------------------------
    // ProFitX広告SDK
    // ----------------------------------------------------

    // -- -- -- ListViewなどに使う判別用のオブジェクト (PFXAd配列を "filled in" オブジェクト配列の新しい構成)

    //　このメソッドは、PFXAd配列を "filled in" オブジェクト列の新しい構成を返す
    public static ArrayList<Object> newDataSource(Context context, ArrayList sourceList, String tagId) {
        // Runs on the caller's thread, unlike the request methods above.
        return PFXAdSpot.sharedSpot(context, tagId).newDataSource(sourceList);
    }

    // -- -- -- プリレイアウト ViewResourceをキャッシュする
    public static void registerViewResource(Context context, String tagId, int resource, LayoutInflater inflater) {
        // Registers the layout resource and inflater with the spot for this tag ID, on the
        // caller's thread.
        PFXAdSpot.sharedSpot(context, tagId).registerViewResource(resource, inflater);
    }

    //ListViewが、自分が広告の場合 Trueを返す
    public boolean isTypePFXNativeListItem(Context context, String tagId, Class classOfObject) {
        // An instance method, unlike the two static helpers before it, but it still delegates to
        // the shared spot.
        return PFXAdSpot.sharedSpot(context, tagId).isTypePFXNativeListItem(classOfObject);
    }

}
