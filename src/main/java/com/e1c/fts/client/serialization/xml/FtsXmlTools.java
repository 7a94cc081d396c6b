package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.fts.api.exception.FtsXmlTagNotFoundException;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsXmlRoot;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;
import com.e1c.xml.XmlInputStream;
import com.e1c.xml.XmlReader;
import com.e1c.xml.XmlTools;
import com.e1c.xml.XmlWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the XML readers and writers.
 */
@Stateless
final class FtsXmlTools {

	private FtsXmlTools() {
	}

	/**
	 * The reader at the root element, which must have the name.
	 */
	public static XmlReader openRoot(InputStream stream, String rootName) {
		XmlReader reader = openRootOrEmpty(stream, rootName);
		if (reader == null) {
			throw new FtsXmlTagNotFoundException(rootName);
		}
		return reader;
	}

	/**
	 * Null for a stream without any element, e.g. an empty request body.
	 */
	@ReturnNull
	public static XmlReader openRootOrEmpty(InputStream stream, String rootName) {
		XmlReader reader = new XmlReader(new XmlInputStream(stream).getParser());
		if (!reader.needStartTag()) {
			return null;
		}
		if (!reader.isStartTag(rootName)) {
			throw new FtsXmlTagNotFoundException(rootName);
		}
		return reader;
	}

	/**
	 * Starts the document; the caller ends it with endDocument, which flushes.
	 */
	public static XmlWriter startDocument(OutputStream stream, boolean autoIndent) {
		XmlWriter writer = new XmlWriter(XmlTools.createSerializer(stream, autoIndent, IFtsXmlRoot.Encoding));
		writer.startDocument(IFtsXmlRoot.Encoding);
		return writer;
	}

	/**
	 * After the children of an element are read, the parser must stand at its end tag; the end of
	 * the document there means the input was cut off.
	 */
	public static void requireEndTag(XmlReader reader) {
		// The reader stands either at the end tag or at the end of the document, which has no name.
		if (reader.tagName() == null) {
			throw new FtsSerializeException("Unexpected end of XML document.");
		}
	}

	/**
	 * FtsException passes as it is; other failures become FtsSerializeException.
	 */
	public static FtsException wrap(String message, Exception ex) {
		if (ex instanceof FtsException) {
			return (FtsException) ex;
		}
		return new FtsSerializeException(message, ex);
	}

	public static String requireAttr(XmlReader reader, String name) {
		String value = reader.getAttr(name);
		if (value == null || value.trim().isEmpty()) {
			throw new FtsSerializeException("Tag '" + reader.tagName() + "' has no attribute '" + name + "'.");
		}
		return value.trim();
	}

	public static boolean getBoolean(XmlReader reader, String name, boolean defaultValue) {
		Boolean value = reader.getBooleanAttr(name);
		return value != null ? value : defaultValue;
	}

	public static int getInt(XmlReader reader, String name, int defaultValue) {
		String value = reader.getAttr(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new FtsSerializeException("Attribute '" + name + "' is not an integer: '" + value + "'.", e);
		}
	}

	public static long getLong(XmlReader reader, String name, long defaultValue) {
		String value = reader.getAttr(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new FtsSerializeException("Attribute '" + name + "' is not an integer: '" + value + "'.", e);
		}
	}

	/**
	 * The text of the element at the reader, nested elements left out.
	 */
	public static String readText(XmlReader reader) {
		return reader.readCleanText().toString();
	}

	/**
	 * Case ignored, e.g. "int32" is Int32.
	 */
	public static FtsType parseType(String text) {
		String name = text.trim();
		for (FtsType type : FtsType.values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new FtsSerializeException("Unknown attribute type: '" + text + "'.");
	}

	/**
	 * Values of these types keep their white space; others are trimmed before conversion.
	 */
	public static boolean isTextType(FtsType type) {
		switch (type) {
			case Unknown:
			case Text:
			case Xml:
			case HtmlPage:
			case HtmlPart:
				return true;
			default:
				return false;
		}
	}

	public static String valueToText(Object value) {
		return value == null ? "" : value.toString();
	}
}
