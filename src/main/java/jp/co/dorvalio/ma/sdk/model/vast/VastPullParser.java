/*
 * Wraps one namespace-aware XmlPullParser, fed from a string or a byte stream, as the shared
 * cursor for recursive-descent parsing of VAST elements. Each VastElement subclass is built
 * reflectively with this parser, and its parse method pulls events from the same cursor. A parent
 * reads its children in a loop while the next event is a start tag. It then checks or consumes the
 * matching end tag through complete or skipUnknownElement. IOExceptions from the underlying parser
 * surface as XmlPullParserException.
 */
package jp.co.dorvalio.ma.sdk.model.vast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorvalio.ma.sdk.sdk.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The {@code VastPullParser} class manages entire VAST XML parsing.
 */
public final class VastPullParser {
	/**
	 * Single event cursor shared by every element built here, so elements must consume events
	 * strictly in document order.
	 */
	final XmlPullParser xpp;

	/**
	 * Creates a parser for a VAST XML string.
	 * @param xml the VAST XML string
	 * @return VastPullParser
	 * @throws XmlPullParserException
	 */
	public static VastPullParser getParser(final String xml) throws XmlPullParserException {
		return getParser(new StringReader(xml));
	}

	/**
	 * Creates a parser for a VAST XML stream.
	 * @param istream the inputStream of the VAST XML
	 * @return VastPullParser
	 * @throws XmlPullParserException
	 */
	public static VastPullParser getParser(final InputStream istream) throws XmlPullParserException {
		// With no charset given, InputStreamReader decodes bytes using the platform default
		// charset.
		return getParser(new InputStreamReader(istream));
	}

	private static VastPullParser getParser(final Reader in) throws XmlPullParserException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName reports local names without a prefix, so name
		// checks like "ClickThrough" still match.
		factory.setNamespaceAware(true);
		final XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in);

		return new VastPullParser(xpp);
	}

	private VastPullParser(final XmlPullParser xpp) {
		this.xpp = xpp;
	}

	int getCurrentElementEvent() throws XmlPullParserException {
		return xpp.getEventType();
	}

	int getNextElementEvent() throws XmlPullParserException {
		try {
			int nextEventEvent;
			// Text events, such as whitespace between tags, are skipped, so callers only see start
			// tags, end tags or end of document.
			do {
				nextEventEvent = xpp.next();
			} while (nextEventEvent == XmlPullParser.TEXT);
			return nextEventEvent;
		} catch (IOException e) {
			throw new XmlPullParserException("IOException:" + e);
		}
	}

	<T extends VastElement> T generateElement(final Class<T> clazz) throws XmlPullParserException {
		final T element = invokeConstructor(clazz);
		element.parse();
		return element;
	}

	<T extends VastElement> List<T> generateElementList(final Class<T> clazz) throws XmlPullParserException {
		final List<T> elementList = new ArrayList<>();
		// The loop stops at the first non-start event, usually the parent's end tag, which stays
		// current for the caller to check.
		while (getNextElementEvent() == XmlPullParser.START_TAG) {
			elementList.add(generateElement(clazz));
		}
		return elementList;
	}

	/**
	 * Consumes events up to and including the first end tag named target. Any element inside it is
	 * passed over without being parsed.
	 */
	void skipUnknownElement(final String target) throws XmlPullParserException {
		Logger.d("ignoreUnknownElement", getCurrentName());
		while (true) {
			if (isEndTag(target, getNextElementEvent())) {
				break;
			}
		}
	}

	void complete(final String target, final int event) throws XmlPullParserException {
		if (!isEndTag(target, event)) {
			// For example, target "Ad" with event 3 gives "error:Ad " followed by the current tag
			// name and ":3".
			throw new XmlPullParserException(String.format("error:%s %s:%d", target, getCurrentName(), event));
		}
	}

	String getCurrentName() {
		return xpp.getName();
	}

	/**
	 * Uses nextToken so CDATA sections and entity references are joined with plain text. For
	 * example, "  abc " yields "abc", and an empty element yields "". The first other token,
	 * normally the end tag, is left current.
	 */
	String getNextText() throws XmlPullParserException {
		String result = "";
		try {
			int event = xpp.nextToken();
			while (isTextEvent(event)) {
				result += xpp.getText();
				event = xpp.nextToken();
			}
		} catch (IOException e) {
			throw new XmlPullParserException("IOException:" + e);
		}
		return result.trim();
	}

	private boolean isEndTag(final String name, final int event) {
		return XmlPullParser.END_TAG == event && name.equals(getCurrentName());
	}

	private boolean isTextEvent(final int event) {
		return event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF;
	}

	private <T extends VastElement> T invokeConstructor(final Class<T> clazz) throws XmlPullParserException {
		try {
			// getConstructor finds only a public constructor taking a VastPullParser. Each element
			// class therefore needs one.
			final Constructor<T> constructor = clazz.getConstructor(VastPullParser.class);
			try {
				return constructor.newInstance(this);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Any reflection failure is printed and then reported here as a single parser exception.
		throw new XmlPullParserException("failed to create a VastElement");
	}
}
