package com.e1c.fts.client.serialization.xml;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.fts.api.exception.FtsXmlTagNotFoundException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocSchema;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsField;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsDocsetReader;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlReader;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Reads &lt;docset id="..." index="..."&gt; with its schema element first and then doc elements.
 * Documents are parsed one at a time while the docset is enumerated, so a large docset is never
 * held in memory; a malformed document fails the enumeration at that document.
 */
@Stateless
@Threadsafe
public class FtsDocsetXmlReader implements IFtsDocsetReader, IFtsXml {

	/**
	 * The schema gets version 0; the index registers it under a version of its own.
	 */
	@Override
	public FtsDocset createDocset(InputStream stream) {
		try {
			XmlReader reader = FtsXmlTools.openRoot(stream, docset);
			String id = reader.getAttr(Docset.id);
			String indexName = FtsXmlTools.requireAttr(reader, Docset.index);
			reader.down();
			Enumeration<XmlReader> children = reader.readSiblings();
			FtsDocSchema docSchema = null;
			XmlReader firstDoc = null;
			while (children.hasMoreElements()) {
				XmlReader child = children.nextElement();
				String tag = child.tagName();
				if (schema.equals(tag)) {
					docSchema = new FtsDocSchema(new FtsSchemaId(indexName, 0));
					FtsSchemaXml.readItems(child, docSchema);
				} else if (Docset.doc.equals(tag)) {
					firstDoc = child;
					break;
				}
			}
			if (docSchema == null) {
				throw new FtsXmlTagNotFoundException(schema);
			}
			return new FtsDocset(id, docSchema, new DocEnumeration(docSchema, reader, children, firstDoc));
		} catch (RuntimeException ex) {
			throw FtsXmlTools.wrap("Read docset failed.", ex);
		}
	}

	protected static class DocEnumeration implements CloseableEnumeration<FtsDocument> {
		protected final IFtsDocSchema docSchema;
		protected final XmlReader docsetReader;
		protected final Enumeration<XmlReader> children;
		/**
		 * A doc element found but not parsed yet.
		 */
		protected XmlReader pending;
		protected FtsDocument next;
		protected int index = 0;
		protected boolean closed = false;

		public DocEnumeration(IFtsDocSchema docSchema, XmlReader docsetReader, Enumeration<XmlReader> children,
				XmlReader firstDoc) {
			this.docSchema = docSchema;
			this.docsetReader = docsetReader;
			this.children = children;
			this.pending = firstDoc;
		}

		@Override
		public boolean hasMoreElements() {
			if (next != null) {
				return true;
			}
			if (closed) {
				return false;
			}
			try {
				if (pending != null) {
					XmlReader doc = pending;
					pending = null;
					next = readDoc(doc, docSchema, index++);
					return true;
				}
				while (children.hasMoreElements()) {
					XmlReader child = children.nextElement();
					if (Docset.doc.equals(child.tagName())) {
						next = readDoc(child, docSchema, index++);
						return true;
					}
				}
				FtsXmlTools.requireEndTag(docsetReader);
				closed = true;
				return false;
			} catch (RuntimeException ex) {
				closed = true;
				throw new FtsSerializeException("Read document failed. Document index: " + (index - 1), ex);
			}
		}

		@Override
		public FtsDocument nextElement() {
			if (!hasMoreElements()) {
				throw new NoSuchElementException();
			}
			FtsDocument doc = next;
			next = null;
			return doc;
		}

		/**
		 * Stops reading; the stream belongs to the caller and stays open.
		 */
		@Override
		public void close() {
			closed = true;
			next = null;
			pending = null;
		}
	}

	/**
	 * A document without content gets one empty block, so it still becomes a Lucene document.
	 */
	public static FtsDocument readDoc(XmlReader reader, IFtsDocSchema docSchema, int index) {
		FtsDocument doc = new FtsDocument();
		doc.index = index;
		doc.schema = docSchema;
		String event = reader.getAttr(Doc.event);
		if (event != null) {
			doc.event = FtsEvent.fromText(event.trim());
		}
		FtsXmlTools.readChildren(reader, item -> {
			switch (item.tagName()) {
				case Doc.attr: {
					FtsAttr attr = readAttr(item, docSchema);
					doc.attrs.put(attr.id, attr);
					break;
				}
				case Doc.field: {
					String id = FtsXmlTools.requireAttr(item, Field.id);
					doc.fields.put(id, FtsField.of(id, FtsXmlTools.readText(item)));
					break;
				}
				case Doc.title:
					doc.title = FtsXmlTools.readText(item);
					break;
				case Doc.tags:
					doc.tags = FtsXmlTools.readText(item);
					break;
				case Doc.content:
					doc.content.add(FtsXmlTools.readText(item));
					break;
				default:
					// Unknown elements are skipped.
					break;
			}
		});
		if (doc.content.isEmpty()) {
			doc.content.add("");
		}
		return doc;
	}

	/**
	 * Type and stored flag come from the value's own attributes, else from the schema definition;
	 * an attribute unknown to both is Unknown and not stored. The value stays text.
	 */
	protected static FtsAttr readAttr(XmlReader item, IFtsDocSchema docSchema) {
		String id = FtsXmlTools.requireAttr(item, Attr.id);
		IFtsAttrDef def = docSchema.getAttrs().get(id);
		String typeText = item.getAttr(Attr.type);
		FtsType type;
		if (typeText != null) {
			type = FtsXmlTools.parseType(typeText);
		} else if (def != null && def.getType() != null) {
			type = def.getType();
		} else {
			type = FtsType.Unknown;
		}
		boolean stored = FtsXmlTools.getBoolean(item, Attr.stored, def != null && def.isStored());
		String value = FtsXmlTools.readText(item);
		if (!FtsXmlTools.isTextType(type)) {
			value = value.trim();
		}
		return FtsAttr.of(id, value, stored, type);
	}
}
