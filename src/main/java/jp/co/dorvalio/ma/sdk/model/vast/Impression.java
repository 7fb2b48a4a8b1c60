/*
 * Parses an Impression element: an optional id attribute, then the element text as the impression
 * URL. The attribute loop runs before getNextText, because XmlPullParser reports attributes only
 * while a START_TAG is the current event.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class Impression extends VastElement {
    private static final String TAG = Impression.class.getSimpleName();

    private String id;
    private String url;

    public Impression(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");
        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            if (parser.xpp.getAttributeName(i).equals("id")) {
                id = parser.xpp.getAttributeValue(i);
            }
        }

        url = parser.getNextText();
        log(TAG, url);
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
