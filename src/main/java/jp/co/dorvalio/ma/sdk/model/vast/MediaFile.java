/*
 * Parses one MediaFile element: type, width, height, bitrate and delivery come from attributes,
 * and the element text is the media URL. Numeric attributes are stored as strings and converted on
 * each getter call.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class MediaFile extends VastElement {
    private static final String TAG = MediaFile.class.getSimpleName();

    private String type;
    private String delivery;
    private String bitrate;
    private String width;
    private String height;
    private String url;

    public MediaFile(VastPullParser parser) {
        super(parser);
    }

     /* Attributes */

    public String getType() {
        return type;
    }

    /**
     * Lenient conversion through parseInt: "800" gives 800, while a missing or malformed value
     * such as "800k" gives 0.
     */
    public int getBitrate() {
        return parseInt(bitrate);
    }

    public int getWidth() {
        return parseInt(width);
    }

    public int getHeight() {
        return parseInt(height);
    }

    public String getUrl() {
        return url;
    }

    /* Private methods */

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

    @Override
    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        // Attributes must be read before getNextText, because XmlPullParser reports attributes
        // only while a START_TAG is the current event.
        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            String key = parser.xpp.getAttributeName(i);
            String val = parser.xpp.getAttributeValue(i);
            if ("type".equals(key)) {
                type = val;
            } else if ("width".equals(key)) {
                width = val;
            } else if ("height".equals(key)) {
                height = val;
            } else if ("bitrate".equals(key)) {
                bitrate = val;
            } else if ("delivery".equals(key)) {
                delivery = val;
            }
        }
        url = parser.getNextText();
        log(TAG, url);
    }
}
