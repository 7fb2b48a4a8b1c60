/*
 * Runs the ad SDK against a local MockWebServer that answers every request with an empty body.
 * Each test clears the SDK singleton, points the SDK at the server through the oemad.server system
 * property, and initializes it for the W320_H180 format. The tests then pick out the SDK's
 * requests by path and poll its shared state with short sleeps, covering a no-fill load,
 * user-attribute uploads, a failed movie download and a progress report. tearDown restores the
 * property and shuts the server down.
 */
package com.elvovia.oemad;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The SDK against its server on this machine: no ad, and the user attributes that the app hands on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OemFiveAdServerTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Captured at construction so tearDown can put back the earlier value or clear the property.
     */
    private final String savedServer = System.getProperty("oemad.server");

    /** Robolectric keeps one process: an app-start test before this one has already initialized the SDK (Couples). */
    @org.junit.Before
    public void newProcess() throws Exception {
        // Clears the static instance field by reflection so each test's initialize builds a new
        // SDK.
        java.lang.reflect.Field instance = OemAdImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (savedServer == null) System.clearProperty("oemad.server"); else System.setProperty("oemad.server", savedServer);
        server.shutdown();
    }

    /** The server answers every call with an empty body; the SDK is initialised with the app's settings (application.Couples). */
    private void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets an empty body, which the no-fill test depends on.
                return new MockResponse().setBody("");
            }
        });
        server.start();
        // Set after start because the port is known only then, and before initialize.
        System.setProperty("oemad.server", "http://127.0.0.1:" + server.getPort());
        OemFiveAdConfig config = new OemFiveAdConfig("YOUR_FIVE_APP_ID");
        // Only one format is enabled; the ad request is checked for af=5 below.
        config.formats = EnumSet.of(OemFiveAdFormat.W320_H180);
        OemFiveAd.initialize(RuntimeEnvironment.getApplication(), config);
    }

    @Test
    public void emptyAnswerEndsInNoFill() throws Exception {
        start();
        // The first request expected is the ad request. takeRequest returns null after 10 s, which
        // would make the next line throw.
        RecordedRequest adRequest = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/ad", adRequest.getRequestUrl().encodedPath());
        assertEquals("5", adRequest.getRequestUrl().queryParameter("af"));
        AdComponents core = OemAdImpl.requireInstance().core;
        // Polls up to 100 times at 50 ms, about 5 s, for the SDK to record an error code. It does
        // not fail if none appears, leaving that to the assertions below.
        for (int i = 0; i < 100 && core.errorCode.get() == null; i++) {
            Thread.sleep(50);
        }

        final AtomicReference<OemFiveAdListener.ErrorCode> error = new AtomicReference<>();
        OemFiveAdW320H180 view = new OemFiveAdW320H180(RuntimeEnvironment.getApplication(), "slot1", 640);
        view.setListener(new OemFiveAdListenerAdapter() {
            @Override
            public void onOemFiveAdError(OemFiveAdInterface ad, OemFiveAdListener.ErrorCode errorCode) {
                error.set(errorCode);
            }
        });
        view.loadAd();
        // Runs queued main-looper tasks so the listener callback fires before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OemFiveAdListener.ErrorCode.NO_FILL, error.get());
        assertEquals(OemFiveAdState.ERROR, view.getState());
    }

    /** The article gender the app learns (model.Push) goes to the data server once; a new one goes again. */
    @Test
    public void genderIsSentOncePerChange() throws Exception {
        start();
        jp.garrator.couples.model.Push push = new jp.garrator.couples.model.Push();
        // F is expected to reach the server as sex=female in the first key/value pair.
        push.setArticleGender("F");
        RecordedRequest sent = next("/mua");
        assertEquals("sex", sent.getRequestUrl().queryParameter("k0"));
        assertEquals("female", sent.getRequestUrl().queryParameter("v0"));
        AdStorage storage = OemAdImpl.requireInstance().core.adFileStorage;
        // Waits until the attributes are stored, so the repeated F below counts as no change.
        for (int i = 0; i < 100 && storage.loadUserAttributes().value.isEmpty(); i++) {
            Thread.sleep(50);
        }

        // A second upload of F would be the next /mua request and fail the check below with
        // female, so this proves that only the change to M is sent.
        push.setArticleGender("F");
        push.setArticleGender("M");
        assertEquals("male", next("/mua").getRequestUrl().queryParameter("v0"));
    }

    /** A movie download that fails leaves the ad in the queue for another try. */
    @Test
    public void failedDownloadKeepsTheAdQueued() throws Exception {
        start();
        AdComponents core = OemAdImpl.requireInstance().core;
        final java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
        // The fetcher only signals that it was called and returns an AdContent built from the URL;
        // the test then checks that the ad remains queued.
        Worker worker = new AdDownloadWorker(core.deviceInfo, core.adFileStorage, core.adCache, new ResourceFetcher() {
            @Override
            public AdContent fetch(String url) {
                fetched.countDown();
                return new AdContent(url);
            }
        });
        Ad ad = ad();
        worker.start();
        core.adCache.pushBack(ad);
        // Waits up to 10 s for the fetch, then 500 ms more for the worker to handle the result
        // before it is stopped.
        fetched.await(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        worker.stop();
        // Polls for about 5 s for the ad's key to be in the cache before asserting it.
        for (int i = 0; i < 100 && !core.adCache.listAdKeys().contains(ad.ccId); i++) {
            Thread.sleep(50);
        }
        assertTrue(core.adCache.listAdKeys().contains(ad.ccId));
    }

    /** A bounce ad without a click config reports its playback progress. */
    @Test
    public void bounceWithoutClickConfigReportsProgress() throws Exception {
        start();
        Ad ad = ad();
        // A bounce config with no click config set on it.
        ad.config.bounceConfig = new Ad.Config2.BounceConfig();
        OemFiveAdBounce bounce = new OemFiveAdBounce(RuntimeEnvironment.getApplication(), "slot1");
        // The presenter is private, so it is read by reflection to inject a sized ad and feed it a
        // progress update directly.
        java.lang.reflect.Field field = OemFiveAdBounce.class.getDeclaredField("adPresenter");
        field.setAccessible(true);
        AdPresenter presenter = (AdPresenter) field.get(bounce);
        presenter.sizedAdRef.set(new SizedAd(ad, OemFiveAdFormat.BOUNCE, 0, 0, 640, 360, 640, 480));
        // 5000 ms of progress is expected as pt=5000 on the /pt path.
        presenter.onUpdate2(5000);
        assertEquals("5000", next("/pt").getRequestUrl().queryParameter("pt"));
    }

    /** One 20 s ad as the server sends it. */
    private static Ad ad() throws Exception {
        // Reuses the parser, so these tests depend on its field mapping. The mcfg part is included
        // because the parser rejects a response without it.
        return new AdResponseParser().parseAd("{\"ads\":[{\"ots\":\"o1\",\"ts\":1500000000000,\"cm\":1,\"cmv\":2,"
                + "\"cr\":3,\"fqt\":2,\"cmt\":1900000000000,\"as\":1,\"mms\":20000,\"m\":\"http://127.0.0.1/o1.mp4\","
                + "\"cfg\":{}}],\"mcfg\":{\"ds\":[{\"i\":\"slot1\",\"f\":[5]}],\"sn\":false}}").ads.get(0);
    }

    /** The next request to the path; the SDK's other calls (ad requests, error reports) are passed over. */
    private RecordedRequest next(String path) throws InterruptedException {
        RecordedRequest request;
        // Returns null once a 10 s wait passes with no request, and callers then fail on the null.
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
        } while (request != null && !path.equals(request.getRequestUrl().encodedPath()));
        return request;
    }

    /**
     * Empty defaults for the other listener methods, so a test supplies only onOemFiveAdError,
     * which is left abstract here.
     */
    private abstract static class OemFiveAdListenerAdapter implements OemFiveAdListener {
        public void onOemFiveAdLoad(OemFiveAdInterface ad) {}
        public void onOemFiveAdClick(OemFiveAdInterface ad) {}
        public void onOemFiveAdClose(OemFiveAdInterface ad) {}
        public void onOemFiveAdStart(OemFiveAdInterface ad) {}
        public void onOemFiveAdPause(OemFiveAdInterface ad) {}
        public void onOemFiveAdResume(OemFiveAdInterface ad) {}
        public void onOemFiveAdViewThrough(OemFiveAdInterface ad) {}
        public void onOemFiveAdReplay(OemFiveAdInterface ad) {}
    }
}
