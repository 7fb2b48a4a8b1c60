/*
 * Checks how AdResponseParser turns a server response string into AdContent. One full response is
 * parsed and spot-checked across the ad's fields, the media config, per-slot scores and cached-ad
 * operations. Two malformed responses must throw JSONException.
 */
package com.elvovia.oemad;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad server's answer as the SDK reads it into AdContent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OemAdResponseParserTest {
    /**
     * Kept apart so the full response below can embed it. Its single slot lists format code 5,
     * with sn false.
     */
    private static final String MCFG = "\"mcfg\":{\"ds\":[{\"i\":\"slot1\",\"f\":[5]}],\"sn\":false}";
    /**
     * One ad, a score list for slot1, the media config and one cached-ad operation.
     */
    private static final String RESPONSE = "{\"ads\":[{\"ots\":\"o1\",\"ts\":1500000000000,\"cm\":1,\"cmv\":2,"
            + "\"cr\":3,\"fqt\":2,\"cmt\":1900000000000,\"as\":1,\"mms\":15000,\"m\":\"http://127.0.0.1/o1.mp4\","
            + "\"an\":\"Shop\",\"cfg\":{\"w32h18\":{\"clk\":{\"t\":2,\"ms\":1000}}}}],"
            + "\"ss\":[{\"i\":\"slot1\",\"s\":[{\"a\":1,\"av\":2,\"c\":3,\"s\":10}]}]," + MCFG + ","
            + "\"cc\":[{\"t\":1,\"npt\":1600000000000,\"a\":1,\"av\":2,\"c\":3}]}";

    @Test
    public void servedResponseFillsAdContent() throws Exception {
        AdContent content = new AdResponseParser().parseAd(RESPONSE);

        Ad ad = content.ads.get(0);
        assertEquals(2, ad.ccId.campaignVersion);
        assertEquals(FrequencyCapType.VIEW_THROUGH, ad.frequencyCapType);
        assertEquals(AdSize.W320_H180, ad.movieSize);
        assertEquals(15000, ad.sortOrder);
        assertEquals("mp4", ad.movie.extension);
        assertEquals("Shop", ad.advertiserName);
        assertEquals(Ad.Config2.ClickType.REDIRECT, ad.config.w320H180Config.clickConfig.clickType);
        // Format code 5 in the slot's list reads as W320_H180.
        assertEquals(OemFiveAdFormat.W320_H180, content.mediaConfig.deliverableSlots.get(0).adFormats.get(0));
        // sn false becomes soundEnabled false.
        assertFalse(content.mediaConfig.soundEnabled);
        assertEquals(10, content.scoresBySlot.get("slot1").get(0).score);
        assertEquals(CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS, content.cachedAdOperations.get(0).operationType);
        // The value exceeds the int range, so the field must hold a long.
        assertEquals(1600000000000L, content.cachedAdOperations.get(0).nextPlayableTimestampMs);
    }

    @Test(expected = JSONException.class)
    public void responseWithoutMediaConfigIsRejected() throws Exception {
        // Without mcfg the response is rejected, even though its ads list is valid.
        new AdResponseParser().parseAd("{\"ads\":[]}");
    }

    @Test(expected = JSONException.class)
    public void unknownFormatCodeIsRejected() throws Exception {
        // A format code the parser does not know, 99 here, fails the whole parse instead of being
        // skipped.
        new AdResponseParser().parseAd("{\"mcfg\":{\"ds\":[{\"i\":\"slot1\",\"f\":[99]}],\"sn\":true}}");
    }
}
