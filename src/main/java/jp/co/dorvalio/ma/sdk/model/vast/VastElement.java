/*
 * Base of every VAST model node: each node holds the shared VastPullParser and implements parse to
 * read its own element from it; log does nothing.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParserException;

abstract class VastElement {
    private static final String TAG = VastElement.class.getSimpleName();
    protected final VastPullParser parser;

    VastElement(VastPullParser parser) {
        this.parser = parser;
    }

    void log(Object key, Object val) {
    }

    abstract void parse() throws XmlPullParserException;
    void log(Object val) {
        log(TAG, val);
    }
}
