/*
 * Reads and writes document schemas as XML: readSchema opens the schema root, requires a non-blank
 * index attribute and fills a new FtsDocSchema through readItems, while writeSchema writes index
 * and version and then writeItems. The schema version comes from the caller's argument, and the
 * version attribute written to the file is not read back. readItems and writeItems are static and
 * work on a reader or writer already positioned at an element, so they also run inside another
 * document.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsDocSchema;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsDocSchemaReader;
import com.e1c.fts.api.model.IFtsDocSchemaWriter;
import com.e1c.fts.api.model.IFtsFieldDef;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlReader;
import com.e1c.xml.XmlWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A schema file: &lt;schema index="..." version="..."&gt; with attr and field definitions. The
 * same definitions make up the schema element of a docset.
 */
@Stateless
@Threadsafe
public class FtsSchemaXml implements IFtsDocSchemaReader, IFtsDocSchemaWriter, IFtsXml {

	@Override
	public IFtsDocSchema readSchema(InputStream stream, int version) {
		// Any runtime failure, a missing or wrong root included, is wrapped with the version in
		// the message; an FtsException such as the tag-not-found error passes through unchanged.
		try {
			XmlReader reader = FtsXmlTools.openRoot(stream, schema);
			String indexName = FtsXmlTools.requireAttr(reader, Schema.index);
			// The version is the argument, not an attribute of the file.
			FtsDocSchema docSchema = new FtsDocSchema(new FtsSchemaId(indexName, version));
			readItems(reader, docSchema);
			return docSchema;
		} catch (RuntimeException ex) {
			throw FtsXmlTools.wrap("Read schema failed. Version: " + version, ex);
		}
	}

	@Override
	public void writeSchema(OutputStream stream, IFtsDocSchema docSchema) {
		// Output is indented; docSchema.getId() is evaluated for the message before writing
		// starts, so a null schema throws outside the wrapping.
		FtsXmlTools.writeDocument(stream, true, schema, "Write schema failed. Schema: " + docSchema.getId(), writer -> {
			writer.writeAttr(Schema.index, docSchema.getId().getIndexName());
			writer.writeAttr(Schema.version, Integer.toString(docSchema.getId().getSchemaVersion()));
			writeItems(writer, docSchema);
		});
	}

	/**
	 * From the start tag of a schema element to its end.
	 */
	public static void readItems(XmlReader reader, FtsDocSchema docSchema) {
		// Children other than attr and field are skipped, tag names compare case-sensitively, and
		// a repeated id replaces the earlier definition in the map.
		FtsXmlTools.readChildren(reader, item -> {
			String tag = item.tagName();
			if (Schema.attr.equals(tag)) {
				FtsAttrDef def = readAttrDef(item);
				docSchema.attrs.put(def.id, def);
			} else if (Schema.field.equals(tag)) {
				// A field definition carries only its trimmed id.
				FtsFieldDef def = FtsFieldDef.of(FtsXmlTools.requireAttr(item, FieldDef.id));
				docSchema.fields.put(def.id, def);
			}
		});
	}

	/**
	 * A missing type is Unknown; key and stored default to false.
	 */
	protected static FtsAttrDef readAttrDef(XmlReader item) {
		FtsAttrDef def = new FtsAttrDef();
		def.id = FtsXmlTools.requireAttr(item, AttrDef.id);
		String type = item.getAttr(AttrDef.type);
		// The type name is matched ignoring case; an unknown name throws FtsSerializeException.
		def.type = type != null ? FtsXmlTools.parseType(type) : FtsType.Unknown;
		def.uniqueKey = FtsXmlTools.getBoolean(item, AttrDef.key, false);
		def.stored = FtsXmlTools.getBoolean(item, AttrDef.stored, false);
		// The default value stays raw text, untrimmed and not converted to the type.
		def.defaultValue = item.getAttr(AttrDef.defaultValue);
		return def;
	}

	/**
	 * Writes the definitions inside an open schema element.
	 */
	public static void writeItems(XmlWriter writer, IFtsDocSchema docSchema) {
		// Attr definitions are written before field definitions; the key and stored flags are
		// written only when true and a null type is left out, which read back as false, false and
		// Unknown.
		for (IFtsAttrDef def : docSchema.getAttrs().values()) {
			writer.startTag(Schema.attr);
			writer.writeAttr(AttrDef.id, def.getId());
			if (def.getType() != null) {
				writer.writeAttr(AttrDef.type, def.getType().name());
			}
			if (def.isUniqueKey()) {
				writer.writeAttr(AttrDef.key, "true");
			}
			if (def.isStored()) {
				writer.writeAttr(AttrDef.stored, "true");
			}
			if (def.getDefaultValue() != null) {
				// The default value goes out as its toString text, so after a round trip it comes
				// back as a String.
				writer.writeAttr(AttrDef.defaultValue, FtsXmlTools.valueToText(def.getDefaultValue()));
			}
			writer.endTag(Schema.attr);
		}
		for (IFtsFieldDef def : docSchema.getFields().values()) {
			writer.startTag(Schema.field);
			writer.writeAttr(FieldDef.id, def.getId());
			writer.endTag(Schema.field);
		}
	}
}
