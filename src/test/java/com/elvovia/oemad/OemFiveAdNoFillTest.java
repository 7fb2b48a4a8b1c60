package com.elvovia.oemad;

import android.app.Application;
import static org.junit.Assert.assertEquals;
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

/** An ad server that has no ad: the 320x180 view reports NO_FILL, which the app's cell falls back on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OemFiveAdNoFillTest {
    private final MockWebServer server = new MockWebServer();
    private final String savedServer = System.getProperty("oemad.server");

    /** Robolectric keeps one process: an app-start test before this one has already initialized the SDK (Couples). */
    @org.junit.Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field instance = OemAdImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (savedServer == null) System.clearProperty("oemad.server"); else System.setProperty("oemad.server", savedServer);
        server.shutdown();
    }

    @Test
    public void emptyAnswerEndsInNoFill() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("");
            }
        });
        server.start();
        System.setProperty("oemad.server", "http://127.0.0.1:" + server.getPort());

        // the app's own settings (application.Couples)
        OemFiveAdConfig config = new OemFiveAdConfig("YOUR_FIVE_APP_ID");
        config.formats = EnumSet.of(OemFiveAdFormat.W320_H180);
        OemFiveAd.initialize(RuntimeEnvironment.getApplication(), config);
        RecordedRequest adRequest = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/ad", adRequest.getRequestUrl().encodedPath());
        assertEquals("5", adRequest.getRequestUrl().queryParameter("af"));
        AdComponents core = OemAdImpl.requireInstance().core;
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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OemFiveAdListener.ErrorCode.NO_FILL, error.get());
        assertEquals(OemFiveAdState.ERROR, view.getState());
    }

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
