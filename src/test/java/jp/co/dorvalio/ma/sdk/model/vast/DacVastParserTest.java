/*
 * Checks VAST XML parsing and the chain helpers built on it. Each test builds a Vast from an XML
 * string, calls parseDocument, then reads the parsed tree of ads, creatives, linear parts, media
 * files and tracking events. The chain test parses a wrapper document and an inline document
 * separately and passes them as one list to VastUtil, whose methods read the list as a single ad.
 * It then makes Wi-Fi the active Robolectric network so that MediaFileSelector picks a file for
 * that connection.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

import jp.co.dorvalio.ma.sdk.sdk.util.MediaFileSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** VAST documents as the DAC SDK reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DacVastParserTest {

    @Test
    public void inlineAdGivesMediaFilesTrackingAndClickThrough() throws Exception {
        // One inline ad with a single linear creative: one impression, a start tracking event, a
        // click-through and one 640x360 mp4. Every URL sits in CDATA, so the asserts show that the
        // getters return the bare text.
        Vast vast = new Vast("<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdTitle>T</AdTitle>"
                + "<Impression><![CDATA[http://127.0.0.1/imp]]></Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:15</Duration><TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[http://127.0.0.1/start]]></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[http://127.0.0.1/lp]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">"
                + "<![CDATA[http://127.0.0.1/a.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        // The getters below are read only after this call, in every test here.
        vast.parseDocument();

        Ad ad = vast.getAds().get(0);
        assertTrue(ad.isInLine());
        assertEquals("a1", ad.getId());
        assertEquals("http://127.0.0.1/imp", ad.getImpressions().get(0).getUrl());
        Linear linear = ad.getCreatives().get(0).getLinear();
        MediaFile mediaFile = linear.getMediaFiles().get(0);
        assertEquals("http://127.0.0.1/a.mp4", mediaFile.getUrl());
        // The width attribute comes back as an int, not as the string "640".
        assertEquals(640, mediaFile.getWidth());
        assertEquals("start", linear.getTrackingEvents().get(0).getEvent());
        assertEquals("http://127.0.0.1/lp", linear.getVideoClicks().getClickThrough());
    }

    @Test
    public void wrapperAdPointsAtTheNextTag() throws Exception {
        Vast vast = new Vast("<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper>"
                + "<VASTAdTagURI><![CDATA[http://127.0.0.1/next]]></VASTAdTagURI></Wrapper></Ad></VAST>");
        vast.parseDocument();

        Ad ad = vast.getAds().get(0);
        assertTrue(ad.isWrapper());
        assertEquals("http://127.0.0.1/next", ad.getWrapper().getVastAdTagURI());
    }

    /**
     * A wrapper and the inline ad it leads to read as one ad: both impressions, the inline ad's duration (in seconds)
     * and click-through, and of its mp4 files the highest bitrate that the connection takes (2000 on Wi-Fi).
     */
    @Test
    public void wrapperChainReadsAsOneAd() throws Exception {
        Vast wrapper = new Vast("<VAST version=\"3.0\"><Ad id=\"w1\"><Wrapper><Impression><![CDATA[http://127.0.0.1/w]]></Impression>"
                + "<VASTAdTagURI><![CDATA[http://127.0.0.1/next]]></VASTAdTagURI></Wrapper></Ad></VAST>");
        // Four media files: mp4 at 2500, 400 and 1500, and one webm at 1800. This makes the
        // selector apply both the type filter and the bitrate choice.
        Vast inline = new Vast("<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><Impression><![CDATA[http://127.0.0.1/i]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:01:30</Duration>"
                + "<VideoClicks><ClickThrough><![CDATA[http://127.0.0.1/lp]]></ClickThrough></VideoClicks><MediaFiles>"
                + file(2500, "video/mp4") + file(400, "video/mp4") + file(1500, "video/mp4") + file(1800, "video/webm")
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        wrapper.parseDocument();
        inline.parseDocument();
        // The list order is the order in which the tags were followed: the wrapper first, the
        // inline ad last.
        List<Vast> chain = Arrays.asList(wrapper, inline);

        // Null is expected because the last document holds an InLine ad, so no wrapper is left
        // without the document it points to.
        assertNull(VastUtil.unresolvedWrapperAd(chain));
        assertEquals(2, VastUtil.getImpressions(chain).size());
        // Index 1 is the inline ad's impression, so the wrapper's impressions come first,
        // following the list order.
        assertEquals("http://127.0.0.1/i", VastUtil.getImpressions(chain).get(1).getUrl());
        // 00:01:30 gives 1 × 60 + 30 = 90 seconds.
        assertEquals(90.0, VastUtil.getDuration(chain), 0);
        assertEquals("http://127.0.0.1/lp", VastUtil.getClickThrough(chain));
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow makes a connected Wi-Fi network the active one, which is the
        // connection MediaFileSelector reads through the context.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The 2500 file is above the Wi-Fi limit and the 1800 file is webm, so 400 and 1500
        // remain, and the higher one, 1500, is picked.
        assertEquals(1500, MediaFileSelector.getBestMediaFile(context, VastUtil.getMediaFiles(chain)).getBitrate());
    }

    /**
     * Every file is progressive and 640x360; only bitrate and type vary. The URL ends in the
     * bitrate, so each file can be told apart.
     */
    private static String file(int bitrate, String type) {
        return "<MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"640\" height=\"360\" bitrate=\"" + bitrate
                + "\"><![CDATA[http://127.0.0.1/" + bitrate + "]]></MediaFile>";
    }
}
