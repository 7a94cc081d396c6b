/*
 * Turns any non-null attribute value into one tokenized TextField built from its toString, stored
 * only when the attribute is; a null value yields no fields.
 */
package com.e1c.fts.convert;

import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

/**
 * Convert FTS text to Lucene fields
 */
public class ConvertFtsTextToField extends FtsAttrToFieldConvertAbstract {

	@Override
	public Field[] convert(FtsAttr attr) {
		if (attr.value == null) {
			return new Field[0];
		}
		String id = FtsAttrId.makeFullName(attr);
		Field[] fields = new Field[1];
		fields[0] = new TextField(id, attr.value.toString(), attr.stored ? Field.Store.YES : Field.Store.NO);
		return fields;
	}
}
