/*
 * Parses one Creative. It keeps the id attribute, builds a Linear and a CompanionAds from child
 * elements and skips all other children. getTrackings goes straight to the Linear's tracking
 * events and returns null when the creative had no Linear.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creative extends VastElement {
    private static final String TAG = Creative.class.getSimpleName();

    private String id;

    private Linear linear;
    private CompanionAds companionAds;

    public Creative(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            final String key = parser.xpp.getAttributeName(i);
            if ("id".equals(key)) {
                id = parser.xpp.getAttributeValue(i);
            }
        }

        // If a child element repeats, the later Linear or CompanionAds replaces the earlier one.
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            final String name = parser.getCurrentName();
            if ("Linear".equals(name)) {
                linear = parser.generateElement(Linear.class);

            } else if ("CompanionAds".equals(name)) {
                companionAds = parser.generateElement(CompanionAds.class);
            } else {
                parser.skipUnknownElement(name);
            }
        }
    }

    public String getId() {
        return id;
    }

    public Linear getLinear() {
        return linear;
    }

    /**
     * Null here means there was no Linear child. A Linear without a TrackingEvents element instead
     * gives its initial empty list.
     */
    public List<Tracking> getTrackings() {
        return linear != null ? linear.getTrackingEvents() : null;
    }
    public CompanionAds getCompanionAds() {
        return companionAds;
    }
}
