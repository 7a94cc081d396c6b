/*
 * Serializes a docset as XML: a docset root with id and index name attributes, then the schema
 * element, then one doc element per enumerated document. writeDocset drains the docset's own
 * document enumeration as it writes, so a second call finds it exhausted. Null documents are
 * skipped. Within a doc, attributes come first, then title, tags, fields and content blocks.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsField;
import com.e1c.fts.api.model.IFtsDocsetWriter;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlWriter;

import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes a docset in the form FtsDocsetXmlReader reads. Values are written as their text.
 */
@Stateless
@Threadsafe
public class FtsDocsetXmlWriter implements IFtsDocsetWriter, IFtsXml {

	@Override
	public void writeDocset(OutputStream stream, FtsDocset set) {
		FtsXmlTools.writeDocument(stream, true, docset, "Write docset failed.", writer -> {
			writer.writeAttr(Docset.id, set.id);
			writer.writeAttr(Docset.index, set.schema.getId().getIndexName());
			writer.startTag(schema);
			FtsSchemaXml.writeItems(writer, set.schema);
			writer.endTag(schema);
			while (set.docs.hasMoreElements()) {
				FtsDocument doc = set.docs.nextElement();
				if (doc != null) {
					writeDoc(writer, doc);
				}
			}
		});
	}

	protected void writeDoc(XmlWriter writer, FtsDocument doc) {
		writer.startTag(Docset.doc);
		// doc.event must not be null here, or name() throws; the lower-case text is read back by
		// FtsEvent.fromText.
		writer.writeAttr(Doc.event, doc.event.name().toLowerCase(Locale.ROOT));
		for (FtsAttr attr : doc.attrs.values()) {
			writer.startTag(Doc.attr);
			writer.writeAttr(Attr.id, attr.id);
			// A null type and a false stored flag are left out, and the reader then takes them
			// from the schema definition.
			if (attr.type != null) {
				writer.writeAttr(Attr.type, attr.type.name());
			}
			if (attr.stored) {
				writer.writeAttr(Attr.stored, "true");
			}
			writer.writeText(FtsXmlTools.valueToText(attr.value));
			writer.endTag(Doc.attr);
		}
		if (doc.title != null) {
			writer.writeSimpleTag(Doc.title, doc.title);
		}
		if (doc.tags != null) {
			writer.writeSimpleTag(Doc.tags, doc.tags);
		}
		for (FtsField field : doc.fields.values()) {
			writer.startTag(Doc.field);
			writer.writeAttr(Field.id, field.id);
			writer.writeText(field.value);
			writer.endTag(Doc.field);
		}
		// Each block becomes its own content element, even when it is empty.
		for (String block : doc.content) {
			writer.writeSimpleTag(Doc.content, block);
		}
		writer.endTag(Docset.doc);
	}
}
