package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.app.Activity;
import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXNativeAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.StringUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The ProFitX ad call: the bid request handed over in cookies, and the ads read from the answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PfxAdRequestTest {

    /** The bid request goes in cookies of the ad page's origin; an answer of the page that can't be read is no ad. */
    @Test
    public void requestPutsBidRequestInCookiesOfTheAdCallOrigin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final AtomicReference<String> error = new AtomicReference<>();
        PFXAdRequest.requestAd(context, "123", new PFXAdRequest.PFXRequestAdListener() {
            @Override
            public void onResponse(ArrayList<PFXAd> ads, Integer plcmtcnt, ArrayList<Integer> adPositions, Integer interval) {
                error.set("an ad");
            }

            @Override
            public void onErrorResponse(String message) {
                error.set(message);
            }
        });

        String cookies = CookieManager.getInstance().getCookie(PFXAdRequest.getCookieUrl());
        JSONObject app = new JSONObject(cookieValue(cookies, "pfx_req_app"));
        JSONObject ext = new JSONObject(cookieValue(cookies, "pfx_req_ext"));
        assertEquals(context.getPackageName(), app.getString("bundle"));
        assertEquals("PRD", ext.getString("sdk_env"));
        assertEquals(PFXAdRequest.getCookieUrl() + "/tags/123/pfx.html", PFXAdRequest.getAdCallRequestEndPoint("123"));

        // the SDK's WebView loads the ad page (Robolectric's loads nothing), which answers with a broken list
        WebView page = PFXAdCallRequestExecutor.getInstance(context).mWebView;
        for (int i = 0; i < 300 && error.get() == null; i++) {
            String url = shadowOf(page).getLastLoadedUrl();
            if (url != null && url.endsWith("pfx.html")) {
                page.loadUrl("about:blank");
                // a call left by an earlier test gets no ad; this one gets the broken answer
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                        url.endsWith("/tags/123/pfx.html") ? "pfx-ad-res:%5B%7Bbroken" : "pfx-ad-res:%5B%5D");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Sent AdCall Request... No Ads[PFXE1004]", error.get());
    }

    @Test
    public void answerGivesOneAdPerBidWithAssetsAndSkipsFillers() throws Exception {
        JSONArray bids = new JSONArray("[{\"admNative\":{\"assets\":["
                + "{\"id\":4,\"title\":{\"text\":\"Long title\"}},"
                + "{\"id\":2,\"img\":{\"url\":\"http://127.0.0.1/main.png\"}},"
                + "{\"id\":3,\"title\":{\"text\":\"\"}}],"
                + "\"link\":{\"url\":\"http://127.0.0.1/lp\"},\"ext\":{\"plcmtcnt\":2}}},"
                + "{\"filler\":1},{\"admNative\":{\"assets\":[]}}]");

        ArrayList<PFXAd> ads = PFXAdResponse.toNativeAds(bids, "123");

        assertEquals(1, ads.size());
        assertEquals("Long title", ads.get(0).getTitleLong());
        assertEquals("http://127.0.0.1/main.png", ads.get(0).getMainImageUrl());
        assertEquals("SPONSORED MESSAGE", ads.get(0).getServiceName());
        assertEquals(Integer.valueOf(2), PFXAdResponse.getPlcmtcnt(bids));
        assertNull(PFXAdResponse.toNativeAds(new JSONArray("[1]"), "123"));

        // a sponsor title without text falls back too, and the assets after it are still read
        PFXAd noText = PFXAdResponse.toNativeAds(new JSONArray("[{\"admNative\":{\"assets\":["
                + "{\"id\":3,\"title\":{}},{\"id\":4,\"title\":{\"text\":\"Long title\"}}]}}]"), "123").get(0);
        assertEquals("SPONSORED MESSAGE", noText.getServiceName());
        assertEquals("Long title", noText.getTitleLong());
    }

    /** A view its host paused stays paused when the window then loses focus: no refresh timer runs. */
    @Test
    public void pausedAdViewStaysPausedWhenTheWindowLosesFocus() throws Exception {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        PFXNativeAdView view = new PFXNativeAdView(host.get(), "123");
        host.get().setContentView(view);
        view.pause();
        host.pause().windowFocusChanged(false);

        Field timer = PFXAdView.class.getDeclaredField("mRefreshTimer");
        timer.setAccessible(true);
        assertNull(timer.get(view));
    }

    /** A tag whose answer names no ad rows takes none of another tag's rows: its list is left as it is. */
    @Test
    public void tagWithoutAdPositionsTakesNoneOfAnotherTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prepare(context, "201", "{\"adPositions\":[1]}");
        prepare(context, "202", "{}");
        PFXNativeManager.registerViewResource(context, "202", android.R.layout.simple_list_item_1, LayoutInflater.from(context));

        ArrayList<Object> rows = new ArrayList<Object>(Arrays.asList("a", "b", "c"));
        assertEquals(Arrays.asList("a", "b", "c"), PFXNativeManager.newDataSource(context, rows, "202"));
    }

    /** An empty string keeps its case as it is: it comes back empty, where taking its first letter threw. */
    @Test
    public void firstLetterCaseOfAnEmptyStringIsEmpty() {
        assertEquals("", StringUtil.ucfirst(""));
        assertEquals("", StringUtil.lcfirst(""));
        assertEquals("Ab", StringUtil.ucfirst("ab"));
    }

    /** Prepares the tag's spot from an answer of one ad whose ext is given; calls of other tags get no ad. */
    private static void prepare(Context context, String tagId, String ext) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        PFXNativeManager.getInstance().prepareAd(context, tagId, new PFXNativeManager.PFXPrepareAdListener() {
            @Override
            public void onSuccess() {
                result.set("prepared");
            }

            @Override
            public void onFailure(String message) {
                result.set(message);
            }
        }, false);
        String bids = "[{\"admNative\":{\"assets\":[{\"id\":4,\"title\":{\"text\":\"Ad\"}}],\"ext\":" + ext + "}}]";
        WebView page = PFXAdCallRequestExecutor.getInstance(context).mWebView;
        for (int i = 0; i < 300 && result.get() == null; i++) {
            String url = shadowOf(page).getLastLoadedUrl();
            if (url != null && url.endsWith("pfx.html")) {
                page.loadUrl("about:blank");
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url.endsWith("/tags/" + tagId + "/pfx.html")
                        ? "pfx-ad-res:" + URLEncoder.encode(bids, "UTF-8") : "pfx-ad-res:%5B%5D");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("prepared", result.get());
    }

    private static String cookieValue(String cookies, String name) throws Exception {
        for (String cookie : cookies.split("; *")) {
            if (cookie.startsWith(name + "=")) {
                return URLDecoder.decode(cookie.substring(name.length() + 1), "UTF-8");
            }
        }
        throw new AssertionError(name + " not in " + cookies);
    }
}
