/*
 * Parses a tracking event element: the event and offset attributes, then the element text as the
 * tracking URL. getOffset turns the offset text into seconds by an exact lookup in a fixed table,
 * not by parsing the time.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class Tracking extends VastElement {
    private static final String TAG = Tracking.class.getSimpleName();

    public static final int UNKNOWN_OFFSET = -1;

    /**
     * Keys must match the offset text character for character. "00:00:30.000" maps to 30, but
     * "00:00:30" and "00:00:05.000" are absent and read as UNKNOWN_OFFSET.
     */
    private static final Map<String, Integer> OFFSETS = new HashMap<>();

    static {
        OFFSETS.put("00:01:00.000", 60);
        OFFSETS.put("00:00:60.000", 60);
        OFFSETS.put("00:00:45.000", 45);
        OFFSETS.put("00:00:35.000", 35);
        OFFSETS.put("00:00:30.000", 30);
        OFFSETS.put("00:00:25.000", 25);
        OFFSETS.put("00:00:20.000", 20);
        OFFSETS.put("00:00:15.000", 15);
        OFFSETS.put("00:00:10.000", 10);

    }

    private String event;
    private String offset;
    private String url;

    public Tracking(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            String key = parser.xpp.getAttributeName(i);
            String val = parser.xpp.getAttributeValue(i);
            if ("event".equals(key)) {
                event = val;
            } else if ("offset".equals(key)) {
                offset = val;
            }
        }

        url = parser.getNextText();
        log(TAG, url);
    }

    public String getEvent() {
        return event;
    }

    public int getOffset() {
        // A missing offset attribute leaves offset null, which the table does not contain, so it
        // also yields UNKNOWN_OFFSET (-1).
        Integer i = OFFSETS.get(offset);
        return i == null ? UNKNOWN_OFFSET : i;
    }

    public String getUrl() {
        return url;
    }
}
