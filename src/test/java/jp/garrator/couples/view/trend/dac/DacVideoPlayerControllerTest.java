/*
 * Checks which DACMASDKAdErrorEvent the DAC cell's VideoPlayerController reports when a
 * MockWebServer serves bad or endless VAST documents. Each test queues responses first, then calls
 * requestAd. requestAd points the system property dac.adTagUrl at the server's /vast and builds a
 * controller with an error listener. It then pumps the main looper until an error arrives. Each
 * test checks the error code and how many requests reached the server. tearDown restores the
 * property and shuts the server down.
 */
package jp.garrator.couples.view.trend.dac;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.dorvalio.ma.sdk.api.DACMASDKAdError;
import jp.co.dorvalio.ma.sdk.api.DACMASDKAdErrorEvent;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The DAC cell's ad request: the errors the cell falls back on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DacVideoPlayerControllerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server and its
     * own saved property value.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * This is read when the instance is built, before requestAd overwrites the property.
     */
    private final String savedTag = System.getProperty("dac.adTagUrl");

    @After
    public void tearDown() throws Exception {
        // System.setProperty rejects a null value, so when there was no previous value the
        // property is cleared instead.
        if (savedTag == null) System.clearProperty("dac.adTagUrl"); else System.setProperty("dac.adTagUrl", savedTag);
        server.shutdown();
    }

    @Test
    public void vastWithoutAdReportsAssetNotFound() throws Exception {
        // A VAST document with no Ad element at all.
        server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"></VAST>"));
        assertEquals(DACMASDKAdError.AdErrorCode.VAST_ASSET_NOT_FOUND, requestAd().getError().getErrorCode());
        // takeRequest waits up to 10 seconds. The check confirms that the first fetch went to the
        // tag URL set in requestAd.
        assertEquals("/vast", server.takeRequest(10, TimeUnit.SECONDS).getPath());
    }

    /** Wrappers are followed for five documents at most. */
    @Test
    public void wrapperAfterWrapperEndsInTooManyRedirects() throws Exception {
        // The wrapper points at /next on the same server, so every fetch returns another wrapper.
        // Six are queued, but only five requests may arrive: the tag plus four redirects.
        String wrapper = "<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><VASTAdTagURI><![CDATA[" + server.url("/next")
                + "]]></VASTAdTagURI></Wrapper></Ad></VAST>";
        for (int i = 0; i < 6; i++) {
            server.enqueue(new MockResponse().setBody(wrapper));
        }
        assertEquals(DACMASDKAdError.AdErrorCode.VAST_TOO_MANY_REDIRECTS, requestAd().getError().getErrorCode());
        assertEquals(5, server.getRequestCount());
    }

    /** A document that can't be read ends the request, and the wrapper before it is not fetched again. */
    @Test
    public void brokenDocumentAfterWrapperEndsTheRequest() throws Exception {
        // The documents after the first wrapper are unclosed XML. Five are queued so that any
        // refetch would be answered and show up in the request count of 2.
        server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><VASTAdTagURI><![CDATA["
                + server.url("/next") + "]]></VASTAdTagURI></Wrapper></Ad></VAST>"));
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("<VAST version=\"3.0\"><Ad id=\"a\"><InLine>"));
        }
        assertEquals(DACMASDKAdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR, requestAd().getError().getErrorCode());
        assertEquals(2, server.getRequestCount());
    }

    /** The cell's controller asks the ad tag for an ad; returns the error it reports. */
    private DACMASDKAdErrorEvent requestAd() throws Exception {
        // This has to be set before the controller is built.
        System.setProperty("dac.adTagUrl", server.url("/vast").toString());
        Context context = RuntimeEnvironment.getApplication();

        // The event has to get out of the anonymous listener. The AtomicReference also makes it
        // visible to this loop whichever thread the listener runs on.
        final AtomicReference<DACMASDKAdErrorEvent> error = new AtomicReference<>();
        VideoPlayerController controller = new VideoPlayerController(context, new VideoPlayerWithAdPlayback(context));
        controller.setOnAdErrorListener(new DACMASDKAdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(DACMASDKAdErrorEvent event) {
                error.set(event);
            }
        });

        // The loop runs up to 100 rounds of 50 ms, about five seconds. Sleeping lets the network
        // work progress, and idling the main looper runs tasks posted to it, including listener
        // callbacks.
        for (int i = 0; i < 100 && error.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The test fails here if no error was reported within the wait.
        assertNotNull(error.get());
        return error.get();
    }
}
