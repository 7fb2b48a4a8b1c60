/*
 * Parses a Wrapper ad element, reading the VASTAdTagURI text itself and handing every other child
 * element to AdChild's parse.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wrapper extends AdChild {
	private static final String TAG = Wrapper.class.getSimpleName();
	private String vastAdTagURI;

	public Wrapper(final VastPullParser parser) {
		super(parser);
	}

	@Override
	void parse() throws XmlPullParserException {
		log(TAG, "Start");

		while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
			String name = parser.getCurrentName();
			if ("VASTAdTagURI".equals(name)) {
				// getNextText leaves the URI's end tag current, so the next loop step moves past
				// it.
				vastAdTagURI = parser.getNextText();
			} else {
				// Called with the unrecognised child's start tag as the current event.
				super.parse();
			}
		}
	}

	public String getVastAdTagURI() {
		return vastAdTagURI;
	}
}
