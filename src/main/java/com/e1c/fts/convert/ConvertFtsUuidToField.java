/*
 * Turns a UUID attribute into Lucene fields: a BinaryPoint over the UUID's byte form from
 * UuidTools for exact and range queries, plus a StoredField of the same bytes when the attribute
 * is stored. A raw byte array is indexed as given, a null value yields no fields, and any other
 * class raises IllegalArgumentException.
 */
package com.e1c.fts.convert;

import com.e1c.core.id.UuidTools;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import java.util.UUID;

import org.apache.lucene.document.BinaryPoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;

/**
 * Convert FTS UUID to Lucene fields
 */
public class ConvertFtsUuidToField extends FtsAttrToFieldConvertAbstract {

	@Override
	public Field[] convert(FtsAttr attr) {
		if (attr.value == null) {
			return new Field[0];
		}
		String id = FtsAttrId.makeFullName(attr);
		Field[] fields = new Field[attr.stored ? 2 : 1];
		Object value = attr.value;
		if (value instanceof UUID) {
			byte[] bs = UuidTools.toBytes((UUID)value);
			fields[0] = new BinaryPoint(id, bs);
			if (attr.stored) {
				fields[1] = new StoredField(id, bs);
			}
		} else if (value instanceof byte[]) {
			byte[] bs = (byte[])value;
			fields[0] = new BinaryPoint(id, bs);
			if (attr.stored) {
				fields[1] = new StoredField(id, bs);
			}
		} else {
			throw new IllegalArgumentException("Unsupported attribute value class: " + value.getClass().getName());
		}
		return fields;
	}
	
}
