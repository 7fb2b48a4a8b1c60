/*
 * Shared parsing for the children of an Ad. parse handles only the element that is current when it
 * is called: it stores AdSystem and Error text, appends each Impression and takes the Creatives
 * list. Subclasses such as InLine run the loop over child elements and pass unhandled names here.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public abstract class AdChild extends VastElement {
    private String adSystem;
    private String error;
    private List<Impression> impressions = new ArrayList<>();
    private List<Creative> creatives = new ArrayList<>();

    public AdChild(VastPullParser parser) {
        super(parser);
    }

    void parse() throws XmlPullParserException {
        String name = parser.getCurrentName();
        if ("AdSystem".equals(name)) {
            adSystem = parser.getNextText();
        } else if ("Error".equals(name)) {
            error = parser.getNextText();
        } else if ("Impression".equals(name)) {
            // Impressions accumulate across repeated elements. A later Creatives element replaces
            // the whole list, and a later Error overwrites the text.
            impressions.add(parser.generateElement(Impression.class));
        } else if ("Creatives".equals(name)) {
            creatives = parser.generateElementList(Creative.class);
        } else {
            parser.skipUnknownElement(name);
        }
    }

    public String getAdSystem() {
        return adSystem;
    }

    public String getError() {
        return error;
    }

    public List<Impression> getImpressions() {
        return impressions;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }
}
