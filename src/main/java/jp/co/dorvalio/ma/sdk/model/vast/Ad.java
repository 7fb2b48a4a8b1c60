/*
 * Parses one VAST Ad element. It records the id and sequence attributes, then builds either an
 * InLine or a Wrapper from the next element and skips any other element. The accessors hide which
 * kind was found: getChild, getImpressions, getCreatives and getError look at the Wrapper first,
 * then the InLine, and return null when neither was parsed.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ad extends VastElement {
    private static final String TAG = Ad.class.getSimpleName();

    private String id;
    private String sequence;
    private InLine inline;
    private Wrapper wrapper;

    public Ad(VastPullParser parser) throws XmlPullParserException {
        super(parser);
    }

    /**
     * A single if, not a loop, looks at the next element, so only that element decides the
     * outcome; at most one of inline and wrapper is assigned per call.
     */
    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        for (int i = 0; i < parser.xpp.getAttributeCount(); i++) {
            String name = parser.xpp.getAttributeName(i);
            if ("id".equals(name)) {
                id = parser.xpp.getAttributeValue(i);
            } else if ("sequence".equals(name)) {
                sequence = parser.xpp.getAttributeValue(i);
            }
        }

        if (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("InLine".equals(name)) {
                inline = parser.generateElement(InLine.class);
            } else if ("Wrapper".equals(name)) {
                wrapper = parser.generateElement(Wrapper.class);
            } else {
                parser.skipUnknownElement(name);
            }
        }
    }

    public boolean isWrapper() {
        return wrapper != null;
    }

    public boolean isInLine() {
        return inline != null;
    }

    public InLine getInline() {
        return inline;
    }

    public Wrapper getWrapper() {
        return wrapper;
    }

    /**
     * Wrapper takes precedence over InLine. Null means parse found neither, for example when the
     * element after Ad's start tag had an unknown name and was skipped.
     */
    public AdChild getChild() {
        return isWrapper() ? wrapper : isInLine() ? inline : null;
    }

    public String getId() {
        return id;
    }

    public java.util.List<Impression> getImpressions() {
        return isWrapper() ? wrapper.getImpressions() : isInLine() ? inline.getImpressions() : null;
    }

    public List<Creative> getCreatives() {
        return isWrapper() ? wrapper.getCreatives() : isInLine() ? inline.getCreatives() : null;
    }

    public String getError() {
        return isWrapper() ? wrapper.getError() : isInLine() ? inline.getError() : null;
    }
}
