package jp.co.dorvalio.ma.sdk.sdk;

import java.io.InputStream;

import jp.co.dorvalio.ma.sdk.model.vast.Vast;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Appends each parsed Vast to the AdData given at construction and returns that same instance, or
 * null when the document can't be parsed.
 */
class VastParser implements Parser<AdData, InputStream> {
    private static final String TAG = VastParser.class.getSimpleName();

    private AdData adData;

    public VastParser(AdData adData) {
        this.adData = adData;
    }

    @Override
    public AdData parse(InputStream source) {
        try {
            Vast vast = new Vast(source);
            vast.parseDocument();
            adData.addVast(vast);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
        return adData;
    }
}
