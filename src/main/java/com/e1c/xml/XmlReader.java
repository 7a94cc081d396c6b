package com.e1c.xml;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.meta.ReturnNull;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads XML through a pull parser: tags, attributes and text. Parser failures are thrown as
 * unchecked exceptions. Depth counts as in XmlPull: the root element has depth 1.
 */
public class XmlReader {

	protected final XmlPullParser parser;

	public XmlReader(XmlPullParser parser) {
		this.parser = Objects.requireNonNull(parser);
	}

	/**
	 * The name of the current start or end tag; null at text and other events.
	 */
	@ReturnNull
	public String tagName() {
		int event = event();
		return event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? parser.getName() : null;
	}

	public boolean isStartTag() {
		return event() == XmlPullParser.START_TAG;
	}

	public boolean isStartTag(String name) {
		return isStartTag() && name.equals(parser.getName());
	}

	/**
	 * Moves forward to the start tag with the name at the depth, staying when it is the current
	 * one. False when the document ends first.
	 */
	public boolean findTag(String name, int depth) {
		int event = event();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth && name.equals(parser.getName())) {
				return true;
			}
			event = next();
		}
		return false;
	}

	/**
	 * From a start tag, moves to the first event inside the element.
	 */
	public void down() {
		if (!isStartTag()) {
			throw new IllegalStateException("Not at a start tag: " + parser.getPositionDescription());
		}
		next();
	}

	/**
	 * Skips text up to the next tag. True when it is a start tag, false at an end tag or the end of
	 * the document.
	 */
	public boolean needStartTag() {
		int event = event();
		while (event == XmlPullParser.TEXT || event == XmlPullParser.START_DOCUMENT) {
			event = next();
		}
		return event == XmlPullParser.START_TAG;
	}

	/**
	 * The value of the attribute of the current start tag, null when it has none.
	 */
	@ReturnNull
	public String getAttr(String name) {
		return parser.getAttributeValue(null, name);
	}

	/**
	 * The attribute read as true/false (case ignored), null when it is missing.
	 */
	@ReturnNull
	public Boolean getBooleanAttr(String name) {
		String value = getAttr(name);
		if (value == null) {
			return null;
		}
		String s = value.trim();
		if ("true".equalsIgnoreCase(s)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(s)) {
			return Boolean.FALSE;
		}
		throw new IllegalFormatException("Attribute '" + name + "' is not a Boolean: '" + value + "'");
	}

	/**
	 * From a start tag, moves to its end tag. Does nothing at other events.
	 */
	public void skipTag() {
		if (!isStartTag()) {
			return;
		}
		int depth = parser.getDepth();
		int event = next();
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new IllegalFormatException("Unexpected end of XML document");
			}
			event = next();
		}
	}

	/**
	 * From a start tag, reads the text of the element, leaving out nested elements, and stops at
	 * its end tag. At a text event gives that text and stays.
	 */
	public CharSequence readCleanText() {
		if (event() == XmlPullParser.TEXT) {
			return parser.getText();
		}
		if (!isStartTag()) {
			throw new IllegalStateException("Not at a start tag: " + parser.getPositionDescription());
		}
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		int event = next();
		while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new IllegalFormatException("Unexpected end of XML document");
			}
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				skipTag();
			}
			event = next();
		}
		return text;
	}

	/**
	 * readCleanText read as a long number.
	 */
	public long readLongValue() {
		String text = readCleanText().toString().trim();
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new IllegalFormatException("Not a long number: '" + text + "' at " + parser.getPositionDescription(), e);
		}
	}

	/**
	 * The nodes from the current one up to the end of their parent: one reader per element,
	 * positioned at its start tag, and per text that is not only white space (its tagName is
	 * null). An element need not be read to its end before the next one is asked for: the rest of
	 * it is skipped.
	 */
	public Enumeration<XmlReader> readSiblings() {
		int event = event();
		int level = event == XmlPullParser.START_TAG ? parser.getDepth() : parser.getDepth() + 1;
		return new Enumeration<XmlReader>() {

			// true while the parser is at or inside the node last given
			boolean given = false;
			boolean givenTag = false;
			boolean done = false;

			@Override
			public boolean hasMoreElements() {
				if (done) {
					return false;
				}
				int event = event();
				if (given) {
					if (givenTag) {
						while (!(event == XmlPullParser.END_TAG && parser.getDepth() == level)) {
							if (event == XmlPullParser.END_DOCUMENT) {
								done = true;
								return false;
							}
							event = next();
						}
					}
					event = next();
					given = false;
				}
				while (true) {
					if (event == XmlPullParser.START_TAG) {
						return true;
					}
					if (event == XmlPullParser.TEXT && !parser.getText().trim().isEmpty()) {
						return true;
					}
					if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
						done = true;
						return false;
					}
					event = next();
				}
			}

			@Override
			public XmlReader nextElement() {
				if (!hasMoreElements()) {
					throw new NoSuchElementException();
				}
				given = true;
				givenTag = isStartTag();
				return new XmlReader(parser);
			}
		};
	}

	protected int event() {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	protected int next() {
		try {
			return parser.next();
		} catch (XmlPullParserException | IOException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}
}
