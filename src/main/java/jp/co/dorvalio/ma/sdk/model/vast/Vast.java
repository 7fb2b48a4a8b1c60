/*
 * Entry point for a VAST document: a constructor wraps a stream or string in a VastPullParser.
 * parseDocument must be called before getAds returns anything other than an empty list.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vast extends VastElement {
    private List<Ad> ads = new ArrayList<>(1);

    public Vast(InputStream inputStream) throws XmlPullParserException {
        super(VastPullParser.getParser(inputStream));
    }

    public Vast(String vastString) throws XmlPullParserException {
        super(VastPullParser.getParser(vastString));
    }

    public void parseDocument() throws XmlPullParserException {
        parse();
    }

    void parse() throws XmlPullParserException {
        // Only Ad elements are kept, in document order; the loop steps into the root element and
        // skips the root's other children.
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("Ad".equals(name)) {
                ads.add(parser.generateElement(Ad.class));
            } else if (parser.xpp.getDepth() > 1) {
                skipElement();
            }
        }
    }

    /**
     * Recurses once for each nested start tag and returns when the next element event is not a
     * start tag, which consumes the skipped subtree.
     */
    private void skipElement() throws XmlPullParserException {
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            skipElement();
        }
    }

    public List<Ad> getAds() {
        return ads;
    }
}
