/*
 * Reads the children of a VideoClicks element from the shared parser. It keeps the ClickThrough
 * element and every ClickTracking element in document order, and skips any other child element.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoClicks extends VastElement {
	private static final String TAG = VideoClicks.class.getSimpleName();
	private ClickThrough clickThrough;
	private List<ClickTracking> clickTrackings = new ArrayList<>();

	public VideoClicks(final VastPullParser parser) {
		super(parser);
	}

	@Override
	void parse() throws XmlPullParserException {
		log(TAG, "Start");

		while (parser.getNextElementEvent() == XmlPullParser.START_TAG) {
			String name = parser.getCurrentName();
			if ("ClickThrough".equals(name)) {
				// If several ClickThrough elements appear, the later one replaces the earlier.
				clickThrough = parser.generateElement(ClickThrough.class);
			} else if ("ClickTracking".equals(name)) {
				clickTrackings.add(parser.generateElement(ClickTracking.class));
			} else {
				parser.skipUnknownElement(name);
			}
		}
	}

	/**
	 * Returns null when no ClickThrough element was parsed.
	 */
	public String getClickThrough() {
		return clickThrough == null ? null : clickThrough.getUrl();
	}

	public List<ClickTracking> getClickTrackings() {
		return clickTrackings;
	}
}
