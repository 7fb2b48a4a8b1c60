/*
 * Holds the URL given as the text of a click-through element, read by parse through the parser's
 * getNextText.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class ClickThrough extends VastElement {
    private static final String TAG = ClickThrough.class.getSimpleName();

    private String url;

    public ClickThrough(VastPullParser parser) {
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
