/*
 * Builds a tree of config sections from an XML stream and answers lookups on it. readConfig pulls
 * events from the parser and hands each top-level start tag to readElement, which recurses into
 * child elements and stops at its own end tag. Each reader keeps its own attributes, collected
 * text and children. The lookup methods only walk these fields; they do not parse again.
 */
package com.e1c.xml.config;

import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.config.IConfigSectionReader;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.order.Order;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.config.ParamValue;
import com.e1c.core.config.SectionId;
import com.e1c.meta.Nullable;
import com.e1c.xml.XmlInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A config section read from an XML element: the element's name and "id" attribute make its id,
 * its attributes and the trimmed text of its child elements are its parameters, its child
 * elements are its sections. A new reader is the empty document; readConfig fills it.
 */
public class ConfigSectionReader implements IConfigSectionReader {

	public static final String IdAttr = "id";

	/**
	 * Empty name for the document node; readElement sets the real id for each element it reads.
	 */
	protected SectionId id;
	protected final Map<String, String> attrs = new LinkedHashMap<>();
	/**
	 * Gets every TEXT event of this element, including whitespace between children, so text split
	 * by a child element is joined; trimming happens only in getText.
	 */
	protected final StringBuilder text = new StringBuilder();
	/**
	 * Kept in document order, so findSection returns the first matching child.
	 */
	protected final LineList<ConfigSectionReader> sections = new LineList<>();

	public ConfigSectionReader() {
		this.id = SectionId.of("");
	}

	/**
	 * Reads the XML config from the stream into this document. The stream is not closed.
	 * 
	 * @param filePath the file the stream reads, null if none
	 */
	public XmlConfigFile readConfig(@Nullable String filePath, InputStream stream) {
		XmlPullParser parser = new XmlInputStream(stream).getParser();
		try {
			// readElement consumes each element up to its matching end tag, so this loop only sees
			// top-level start tags; for a well-formed document that is the single root element.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					sections.add(readElement(parser));
				}
			}
		} catch (XmlPullParserException | IOException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
		return new XmlConfigFile(filePath, this);
	}

	/**
	 * Reads the element at the parser's start tag up to its end tag.
	 */
	protected ConfigSectionReader readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		ConfigSectionReader section = new ConfigSectionReader();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			section.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		// Set after the attributes are read, because the id part comes from the "id" attribute and
		// is null when it is absent.
		section.id = SectionId.of(parser.getName(), section.attrs.get(IdAttr));
		// Nested end tags are consumed by the recursive call, so the first END_TAG seen here
		// closes this element.
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				section.sections.add(readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				section.text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				// A stream that ends inside an element becomes a parse error.
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
		}
		return section;
	}

	@Override
	public SectionId getId() {
		return id;
	}

	@Override
	public IConfigSectionReader getSection(String path) {
		ConfigSectionReader section = this;
		// Empty segments are skipped, so leading, trailing or doubled slashes are ignored, and an
		// empty path returns this section. "config/server" finds "config" among this reader's
		// children, then "server" among its children.
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			section = section.findSection(SectionId.of(name));
			if (section == null) {
				return null;
			}
		}
		return section;
	}

	@Override
	public IConfigSectionReader getSection(SectionId id) {
		return findSection(id);
	}

	protected ConfigSectionReader findSection(SectionId id) {
		for (ConfigSectionReader section : sections) {
			if (id.matches(section.id)) {
				return section;
			}
		}
		return null;
	}

	@Override
	public IFlow<IConfigSectionReader> getSections(String name, Order order) {
		LineList<IConfigSectionReader> found = new LineList<>();
		for (ConfigSectionReader section : sections) {
			if (name.equals(section.id.getName())) {
				found.add(section);
			}
		}
		// Any other order keeps document order.
		if (order == Order.Ascending) {
			found.sort(Comparator.comparing(IConfigSectionReader::getId, ConfigSectionReader::compareIds));
		}
		return Flow.of(found);
	}

	/**
	 * Sections without id come first; ids that are both integers compare as numbers.
	 */
	protected static int compareIds(SectionId a, SectionId b) {
		String x = a.getId();
		String y = b.getId();
		if (x == null || y == null) {
			// A missing id sorts before any present id; two missing ids are equal.
			return x == null ? (y == null ? 0 : -1) : 1;
		}
		try {
			// Both ids are parsed after trimming, so "2" sorts before "10". If either one is not a
			// long, the ids compare as strings.
			return Long.compare(Long.parseLong(x.trim()), Long.parseLong(y.trim()));
		} catch (NumberFormatException e) {
			return x.compareTo(y);
		}
	}

	@Override
	public IFlow<SectionId> getSectionIds(String name) {
		LineList<SectionId> ids = new LineList<>();
		for (ConfigSectionReader section : sections) {
			// Sections without an id attribute are left out.
			if (name.equals(section.id.getName()) && section.id.getId() != null) {
				ids.add(section.id);
			}
		}
		return Flow.of(ids);
	}

	@Override
	public <T> T getParam(String name, T defaultValue) {
		// An attribute takes precedence over a child element of the same name. When neither
		// exists, null goes to ParamValue.convert along with the default.
		String value = attrs.get(name);
		if (value == null) {
			ConfigSectionReader section = findSection(SectionId.of(name));
			if (section != null) {
				value = section.getText();
			}
		}
		return ParamValue.convert(value, defaultValue);
	}

	@Override
	public <T> T getParam(String sectionPath, String name, T defaultValue) {
		IConfigSectionReader section = getSection(sectionPath);
		// A missing section returns the default as is, without conversion.
		return section == null ? defaultValue : section.getParam(name, defaultValue);
	}

	@Override
	public ILineList<String> getParams(String name, String defaultValue) {
		// The attribute comes first, then each child of that name in document order, with empty
		// text replaced by the default. For <s a="x"><a>y</a><a/></s> and default d this gives x,
		// y, d.
		LineList<String> values = new LineList<>();
		String attr = attrs.get(name);
		if (attr != null) {
			values.add(attr.isEmpty() ? defaultValue : attr);
		}
		for (ConfigSectionReader section : sections) {
			if (name.equals(section.id.getName())) {
				String value = section.getText();
				values.add(value.isEmpty() ? defaultValue : value);
			}
		}
		return values;
	}

	/**
	 * The trimmed text directly inside the element.
	 */
	protected String getText() {
		return text.toString().trim();
	}
}
