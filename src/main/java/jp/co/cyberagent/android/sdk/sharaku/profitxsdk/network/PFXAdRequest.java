/*
 * Runs a native ad request: requestAd writes the app, device and extension parameters as
 * short-lived cookies on the ad host, then queues a job on one background HandlerThread. That job
 * posts the ad call to the UI thread, where the shared WebView loads the tag's pfx.html page, and
 * blocks until either the page's JSONArray arrives or a ten-second timer fires. Whichever comes
 * first reports to the listener, with the parsed ads or an error message, and the other is
 * dropped. The build environment picks the cookie URL and endpoint.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXCalendarUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestApp;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestDevice;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestExt;

import org.json.JSONArray;

public class PFXAdRequest {
    // #########################################################
    // Definition
    // #########################################################
    public interface PFXRequestAdListener {
        /**
         * For each queued request at most one callback is made: a response, a no-ads error or a
         * timeout error.
         */
        abstract void onResponse(ArrayList<PFXAd> responses, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval);
        abstract void onErrorResponse(String errorMsg);
    }

    
    // #########################################################
    // Const
    // #########################################################
    private static String PFX_AD_REQUEST_SCHEME_DEV  = "https";
    private static String PFX_AD_REQUEST_DOMAIN_DEV  = "s3-ap-northeast-1.amazonaws.com";
    /**
     * The dev path is fixed and does not include the tag id.
     */
    private static String PFX_AD_REQUEST_PATH_DEV    = "sample-bucket/sample_user/tags/NNNNN/pfx.html";

    private static String PFX_AD_REQUEST_SCHEME_STG  = "https";
    private static String PFX_AD_REQUEST_DOMAIN_STG  = "stg-cdn.adsdk.example";
    /**
     * %s is replaced by the tag id in getAdCallRequestEndPoint.
     */
    private static String PFX_AD_REQUEST_PATH_STG    = "tags/%s/pfx.html";

    // The system properties "pfx.scheme" and "pfx.host" (host[:port]) point the ad call elsewhere,
    // such as this machine.
    private static String PFX_AD_REQUEST_SCHEME_PRD  = System.getProperty("pfx.scheme", "https");
    private static String PFX_AD_REQUEST_DOMAIN_PRD  = System.getProperty("pfx.host", "cdn.adsdk.example");
    private static String PFX_AD_REQUEST_PATH_PRD    = "tags/%s/pfx.html";

    // #########################################################
    // Public
    // #########################################################
    public static void requestAd(final Context context, final String tagId, final PFXRequestAdListener listener) {
        // Below API 14 no cookie is set, no job is queued and the listener is never called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // アプリタイプのパラメータをクッキーにセット
            HashMapEX paramsApp = new HashMapEX();
            // Each value goes in its own map under its own key, so each becomes a separate cookie.
            String appValue = PFXBidRequestApp.getParameter(context, tagId);
            paramsApp.put("pfx_req_app", appValue);

            // デバイスタイプのパラメータをクッキーにセット
            HashMapEX paramsDevice = new HashMapEX();
            String deviceValue = PFXBidRequestDevice.getParameter(context, tagId);
            paramsDevice.put("pfx_req_device", deviceValue);

            // 拡張タイプのパラメータをクッキーにセット
            HashMapEX paramsExt = new HashMapEX();
            String extValue = PFXBidRequestExt.getParameter(context, tagId);
            paramsExt.put("pfx_req_ext", extValue);

            // cookieにセットする
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Cookies are written before the ad call is queued, so the page request made later
                // can carry them.
                setCookie(context, paramsApp   .getQuery(true));
                setCookie(context, paramsDevice.getQuery(true));
                setCookie(context, paramsExt   .getQuery(true));
            } else {
                setCookieOldApi(context, paramsApp   .getQuery(true));
                setCookieOldApi(context, paramsDevice.getQuery(true));
                setCookieOldApi(context, paramsExt   .getQuery(true));
            }

            // 広告リクエストを送る
            postAdRequestJobQueue(new Runnable() {
                @Override
                public void run() {
                    adCallRequestOnUiThread(context, tagId, listener);
                }
            });
        }
    }


    // #########################################################
    // Private
    // #########################################################
    static HandlerThread adRequestHandlerThread;
    /**
     * One HandlerThread is reused across requests and is recreated only when missing or no longer
     * alive.
     */
    static void postAdRequestJobQueue(Runnable r) {
        if(adRequestHandlerThread == null || adRequestHandlerThread.isAlive() == false) {
            adRequestHandlerThread = new HandlerThread("hogeThread");
            adRequestHandlerThread.start();
        }

        // A Handler is made per post, but all share the thread's looper, so jobs run one at a time
        // in posting order; because each job blocks on its latch, a later ad call starts only
        // after the earlier one answered or timed out.
        Handler threadHandler=new Handler(adRequestHandlerThread.getLooper());
        threadHandler.post(r);
    }


    //
    // adCallRequestOnUiThread
    //
    static void adCallRequestOnUiThread(final Context context, final String tagId, final PFXRequestAdListener listener) {
        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread start");
        // 
        // 呼び出しを同期する為の CountDownLatch
        //
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean completed = new AtomicBoolean(false);

        //
        // タイムアウト用 timer (指定時間待っても反応がなかったらエラーにするための)
        //
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer thread once the timeout has fired.
                timer.cancel();
                PFXThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread Timer run latch.countDown()");
                        if(!completed.compareAndSet(false, true)) {
                            return;
                        }
                        // Only the first of timeout and response gets past completed, so the
                        // listener hears once and the latch is released once.
                        latch.countDown();
                        String eLogMsg = MessageFormat.format("Sent AdCall Request... Timeout({0})[PFXE1006]", tagId);
                        if(listener != null) {
                            listener.onErrorResponse(eLogMsg);
                        }
                    }
                });
            }
        }, 10000L);

        //
        // Ad Call
        //
        PFXThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread run");
                PFXAdCallRequestExecutor.getInstance(context).request(new PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener() {
                    @Override
                    public void onAdCallResponse(JSONArray bidExtArray) {
                        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse");

                        // AdCallが終わったのでキャンセル
                        timer.cancel();
                        if(!completed.compareAndSet(false, true)) {
                            return;
                        }

                        // JSONのままだとやりにくいので、型にマップ
                        ArrayList<PFXAd> ads = PFXAdResponse.toNativeAds(bidExtArray, tagId);
                        // A null or empty list is reported as the PFXE1004 no-ads error; the latch
                        // is released on both branches.
                        if(ads != null && ads.size() > 0) {
                            // The first ad's placement count, positions and interval stand for the
                            // whole response.
                            PFXAd pfxAdFirst = ads.get(0);
                            if(listener != null) {
                                listener.onResponse(ads, pfxAdFirst.getPlcmtcnt(), pfxAdFirst.getAdPositions(), pfxAdFirst.getInterval());
                            }

                            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse latch.countDown()");
                            latch.countDown();
                        } else {
                            if(listener != null) {
                                listener.onErrorResponse("Sent AdCall Request... No Ads[PFXE1004]");
                            }

                            latch.countDown();
                        }
                    }
                }, getAdCallRequestEndPoint(tagId));
            }
        });

        try {
            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread latch.await()");

            // Blocks the handler thread; an interrupt ends the wait early and returns while the ad
            // call may still report later.
            latch.await();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    
    //
    // setCookie
    //
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void setCookie(final Context context, final String data) {
        // Getting the executor here may create the shared WebView and replaces its stored context;
        // third-party cookies are enabled for that WebView so the page it loads receives them.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(PFXAdCallRequestExecutor.getInstance(context).mWebView, true);

        // cookieの有効期限は5分にする
        String expiresTimestamp = PFXCalendarUtil.toStringTimeIntervalSinceNow(300);

        // ドメイン
        String cookieUrl = getCookieUrl();
        // Example: data "k=v" becomes "k=v; expires=T; " where T is the formatted timestamp.
        String cookieValue = String.format("%s; expires=%s; ", data, expiresTimestamp);
        // cookieのセット
        CookieManager.getInstance().setCookie(cookieUrl, cookieValue);

        // flush writes the cookie store to storage right away rather than waiting for a later
        // write.
        CookieManager.getInstance().flush();
    }

    //
    // setCookieOldApi
    //
    static void setCookieOldApi(Context context, String data) {
        // run sync
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // cookieの有効期限は5分にする
        String expiresTimestamp = PFXCalendarUtil.toStringTimeIntervalSinceNow(300);

        // ドメイン
        String cookieUrl = getCookieUrl();
        String cookieValue = String.format("%s; expires=%s; ", data, expiresTimestamp);
        // cookieのセット
        cookieManager.setCookie(cookieUrl, cookieValue);

        // run sync
        cookieSyncManager.sync();
    }



    //
    // getCookieUrl
    //
    static String getCookieUrl() {
        // Only scheme and host, with no path, so the cookies cover the whole host that also serves
        // the ad-call endpoint.
        if(PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV) {
            // for dev    
            return String.format("%s://%s", PFX_AD_REQUEST_SCHEME_DEV, PFX_AD_REQUEST_DOMAIN_DEV);
        } else if(PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
            // for stg
            return String.format("%s://%s", PFX_AD_REQUEST_SCHEME_STG, PFX_AD_REQUEST_DOMAIN_STG);
        } else {
            // for prd
            return String.format("%s://%s", PFX_AD_REQUEST_SCHEME_PRD, PFX_AD_REQUEST_DOMAIN_PRD);
        }
    }

    //
    // getAdCallRequestEndPoint
    //
    static String getAdCallRequestEndPoint(String tagId) {

        if(PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.DEV) {
            // for dev
            return String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_DEV, PFX_AD_REQUEST_DOMAIN_DEV, PFX_AD_REQUEST_PATH_DEV);
        } else if(PFXBuildConfigure.PFX_NATIVE_AD_ENV == PFXBuildConfigure.PFXBuildEnv.STG) {
            // for stg
            String path = String.format(PFX_AD_REQUEST_PATH_STG, tagId);
            return String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_STG, PFX_AD_REQUEST_DOMAIN_STG, path);
        } else {
            // for prd
            String path = String.format(PFX_AD_REQUEST_PATH_PRD, tagId);
            return String.format("%s://%s/%s", PFX_AD_REQUEST_SCHEME_PRD, PFX_AD_REQUEST_DOMAIN_PRD, path);
        }
    }
}
