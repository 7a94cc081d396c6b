package com.e1c.xml;

import com.e1c.base.exception.ErrorWrap;

import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XML input stream with its pull parser. The encoding is taken from the XML declaration (UTF-8
 * without one).
 */
public class XmlInputStream {

	protected final XmlPullParser parser;

	public XmlInputStream(InputStream stream) {
		parser = new KXmlParser();
		try {
			parser.setInput(stream, null);
		} catch (XmlPullParserException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	/**
	 * The parser over the stream, positioned before the document.
	 */
	public XmlPullParser getParser() {
		return parser;
	}
}
