/*
 * Collects every Companion child of a CompanionAds element in document order and skips other
 * children. The list starts empty, so getCompanions returns an empty list when no Companion was
 * found.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAds extends VastElement {
    private static final String TAG = CompanionAds.class.getSimpleName();

    private List<Companion> companions = new ArrayList<>();

    public CompanionAds(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        log(TAG, "Start");

        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("Companion".equals(name)) {
                companions.add(parser.generateElement(Companion.class));
            } else {
                parser.skipUnknownElement(name);
            }
        }
    }

    public List<Companion> getCompanions() {
        return companions;
    }
}
