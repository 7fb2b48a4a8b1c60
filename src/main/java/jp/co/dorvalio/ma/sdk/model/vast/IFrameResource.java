/*
 * An iframe companion resource. It has no attributes of its own, so parsing only takes the element
 * text as the URL.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class IFrameResource extends BaseResource {
    private static final String TAG = IFrameResource.class.getSimpleName();

    public IFrameResource(VastPullParser parser) {
        super(parser);
    }

    @Override
    void parse() throws XmlPullParserException {
        log(TAG, "Start");
        super.parse();
    }
}
