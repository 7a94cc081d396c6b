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
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Shared by the XML readers and writers.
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
	 * Writes a whole document with the root element; the body writes the attributes and the
	 * children of the root. Failures are wrapped as by wrap.
	 */
	public static void writeDocument(OutputStream stream, boolean autoIndent, String rootName, String failMessage,
			Consumer<XmlWriter> body) {
		try {
			XmlWriter writer = new XmlWriter(XmlTools.createSerializer(stream, autoIndent, IFtsXmlRoot.Encoding));
			writer.startDocument(IFtsXmlRoot.Encoding);
			writer.startTag(rootName);
			body.accept(writer);
			writer.endTag(rootName);
			writer.endDocument();
		} catch (RuntimeException ex) {
			throw wrap(failMessage, ex);
		}
	}

	/**
	 * From the start tag of an element to its end tag: passes each child element, at its start
	 * tag, to the handler.
	 */
	public static void readChildren(XmlReader reader, Consumer<XmlReader> handler) {
		reader.down();
		Enumeration<XmlReader> items = reader.readSiblings();
		while (items.hasMoreElements()) {
			XmlReader item = items.nextElement();
			if (item.tagName() != null) {
				handler.accept(item);
			}
		}
		requireEndTag(reader);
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
		return getInteger(reader, name, defaultValue, Integer::valueOf);
	}

	public static long getLong(XmlReader reader, String name, long defaultValue) {
		return getInteger(reader, name, defaultValue, Long::valueOf);
	}

	protected static <T> T getInteger(XmlReader reader, String name, T defaultValue, Function<String, T> parse) {
		String value = reader.getAttr(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return parse.apply(value.trim());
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

	public static void writeNotEmpty(XmlWriter writer, String tag, String text) {
		if (text != null && !text.isEmpty()) {
			writer.writeSimpleTag(tag, text);
		}
	}
}
