/*
 * Parses a Companion element of a companion ad. Id, width and height come from attributes, and the
 * child loop collects a static or iframe resource, tracking events, click-tracking URLs and the
 * click-through URL. Callers read the chosen resource through getResource and its kind through
 * getType; both use the same preference, so they always agree. Width and height stay as raw
 * strings until read, and are then converted leniently.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Companion extends VastElement {
    private final static String TAG = Companion.class.getSimpleName();

    public enum ResourceType {
        STATIC_RESOURCE,
        IFRAME_RESOURCE
    }

    private String id;
    /**
     * Kept as text; getWidth and getHeight convert the value on each call.
     */
    private String width;
    private String height;
    private StaticResource staticResource;
    private IFrameResource iFrameResource;
    private List<Tracking> trackings = new ArrayList<>();
    private List<CompanionClickTracking> companionClickTrackingList = new ArrayList<>();
    private String companionClickThrough;

    public Companion(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            String key = parser.xpp.getAttributeName(i);
            String val = parser.xpp.getAttributeValue(i);
            if ("id".equals(key)) {
                id = val;
            } else if ("width".equals(key)) {
                width = val;
            } else if ("height".equals(key)) {
                height = val;
            }
        }

        // Repeated CompanionClickTracking elements are appended. A later TrackingEvents element
        // replaces the tracking list, and later resource or click-through elements overwrite
        // earlier ones.
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("StaticResource".equals(name)) {
                staticResource = parser.generateElement(StaticResource.class);
            } else if ("IFrameResource".equals(name)) {
                iFrameResource = parser.generateElement(IFrameResource.class);
            } else if ("TrackingEvents".equals(name)) {
                trackings = parser.generateElementList(Tracking.class);
            } else if ("CompanionClickTracking".equals(name)) {
                companionClickTrackingList.add( parser.generateElement(CompanionClickTracking.class));
            } else if ("CompanionClickThrough".equals(name)) {
                companionClickThrough = parser.getNextText();
            } else {
                parser.skipUnknownElement(name);
            }
        }
    }

    public int getWidth() {
        return parseInt(width);
    }

    public int getHeight() {
        return parseInt(height);
    }

    /**
     * A static resource takes precedence when both kinds are present; the result is null when
     * neither was parsed.
     */
    public BaseResource getResource() {
        return staticResource != null ? staticResource : iFrameResource != null ? iFrameResource : null;
    }

    public List<CompanionClickTracking> getCompanionClickTrackingList(){
        return companionClickTrackingList;
    }

    public String getCompanionClickThrough(){
        return companionClickThrough;
    }

    public ResourceType getType() {
        return staticResource != null ? ResourceType.STATIC_RESOURCE : iFrameResource != null ? ResourceType.IFRAME_RESOURCE : null;
    }

    /**
     * Returns 0 for a missing or non-numeric value: "300" yields 300, while "300px" or an absent
     * attribute yields 0. Callers cannot tell a real 0 from a missing size.
     */
    private static int parseInt(String value) {
        int result = 0;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {

            }
        }
        return result;
    }
}
