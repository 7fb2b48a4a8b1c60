package jp.co.dorvalio.ma.sdk.model.vast;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** VAST documents as the DAC SDK reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DacVastParserTest {

    @Test
    public void inlineAdGivesMediaFilesTrackingAndClickThrough() throws Exception {
        Vast vast = new Vast("<VAST version=\"3.0\"><Ad id=\"a1\"><InLine><AdTitle>T</AdTitle>"
                + "<Impression><![CDATA[http://127.0.0.1/imp]]></Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:15</Duration><TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[http://127.0.0.1/start]]></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[http://127.0.0.1/lp]]></ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">"
                + "<![CDATA[http://127.0.0.1/a.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        vast.parseDocument();

        Ad ad = vast.getAds().get(0);
        assertTrue(ad.isInLine());
        assertEquals("a1", ad.getId());
        assertEquals("http://127.0.0.1/imp", ad.getImpressions().get(0).getUrl());
        Linear linear = ad.getCreatives().get(0).getLinear();
        MediaFile mediaFile = linear.getMediaFiles().get(0);
        assertEquals("http://127.0.0.1/a.mp4", mediaFile.getUrl());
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
}
