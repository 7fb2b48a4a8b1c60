/*
 * A static companion resource. parse records the creativeType attribute, then hands over to
 * BaseResource for the URL text.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

public class StaticResource extends BaseResource {
    private static final String TAG = StaticResource.class.getSimpleName();

    private String creativeType;

    public StaticResource(VastPullParser parser) {
        super(parser);
    }

    @Override
    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            String key = parser.xpp.getAttributeName(i);
            String val = parser.xpp.getAttributeValue(i);
            if ("creativeType".equals(key)) {
                creativeType = val;
            }
        }

        // Called last, after the attribute loop, because XmlPullParser reports attributes only
        // while a START_TAG is current.
        super.parse();
    }
}
