/*
 * Holds the tracking URL taken from a click-tracking element's text; CompanionClickTracking
 * inherits this parsing unchanged.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class ClickTracking extends VastElement {
    private static final String TAG = ClickTracking.class.getSimpleName();

    private String url;

    public ClickTracking(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        url = parser.getNextText();
        log(TAG, url);
    }

    public String getUrl() {
        return url;
    }
}
