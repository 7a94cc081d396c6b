package com.e1c.xml;

import com.e1c.base.exception.IoException;
import com.e1c.meta.Nullable;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes XML through a serializer: tags without namespaces, attributes and text. I/O failures
 * are thrown as IoException.
 */
public class XmlWriter {

	protected final XmlSerializer ser;

	public XmlWriter(XmlSerializer ser) {
		this.ser = Objects.requireNonNull(ser);
	}

	/**
	 * Writes the XML declaration.
	 */
	public void startDocument(String encoding) {
		try {
			ser.startDocument(encoding, null);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	/**
	 * Closes the open tags and flushes.
	 */
	public void endDocument() {
		try {
			ser.endDocument();
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	public void startTag(String name) {
		try {
			ser.startTag(null, name);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	public void endTag(String name) {
		try {
			ser.endTag(null, name);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	/**
	 * Writes an attribute of the tag just started; a null value writes nothing.
	 */
	public void writeAttr(String name, @Nullable String value) {
		if (value == null) {
			return;
		}
		try {
			ser.attribute(null, name, value);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	/**
	 * Writes escaped text; null writes nothing.
	 */
	public void writeText(@Nullable CharSequence text) {
		if (text == null) {
			return;
		}
		try {
			ser.text(text.toString());
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	/**
	 * Writes a tag holding only text, e.g. &lt;name&gt;text&lt;/name&gt;.
	 */
	public void writeSimpleTag(String name, @Nullable CharSequence text) {
		startTag(name);
		writeText(text);
		endTag(name);
	}
}
