/*
 * Parses an InLine ad body. AdTitle and Description are handled here, and every other child name
 * goes to AdChild.parse, which stores the shared fields or skips the element.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InLine extends AdChild {
    private static final String TAG = InLine.class.getSimpleName();

    private String adTitle;
    private String description;

    public InLine(VastPullParser parser) {
        super(parser);
    }

    @Override
    void parse() throws XmlPullParserException {
        log(TAG, "Start");
        while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
            String name = parser.getCurrentName();
            if ("AdTitle".equals(name)) {
                adTitle = parser.getNextText();
            } else if ("Description".equals(name)) {
                description = parser.getNextText();
            } else {
                // AdChild.parse reads the current element name itself, so it must run before the
                // parser advances again.
                super.parse();
            }
        }

        // Bring the parser to the end of the InLine element.
        parser.complete("InLine", parser.getCurrentElementEvent());
    }

    public String getDescription() {
        return description;
    }

    public String getAdTitle() {
        return adTitle;
    }
}
