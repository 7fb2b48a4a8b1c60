/*
 * Base for companion resources whose element text is the resource URL. Subclasses read their own
 * attributes first, then call parse to take the text.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseResource extends VastElement {
    private static final String TAG = BaseResource.class.getSimpleName();
    protected String url;

    public BaseResource(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        url = parser.getNextText();
        log(TAG, url);
    }

    public String getUrl() {
        return url;
    }
}
