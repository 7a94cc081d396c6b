package com.e1c.fts.convert;

import com.e1c.core.convert.ConvertUriToString;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import java.net.URI;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

/**
 * Convert FTS URI to Lucene fields
 */
public class ConvertFtsUriToField extends FtsAttrToFieldConvertAbstract {

	protected final ConvertUriToString uriToString = new ConvertUriToString();

	@Override
	public Field[] convert(FtsAttr attr) {
		if (attr.value == null) {
			return new Field[0];
		}
		String id = FtsAttrId.makeFullName(attr);
		// A TextField is tokenized, so the value is found by its words and phrases like other text,
		// and it stores the value itself, so one slot is enough.
		Field[] fields = new Field[1];
		Object value = attr.value;
		Field.Store store = attr.stored ? Field.Store.YES : Field.Store.NO;
		if (value instanceof URI) {
			// Values are lower-cased, so query terms must be lower-cased the same way to match.
			String str = uriToString.convert((URI)value).toLowerCase();
			fields[0] = new TextField(id, str, store);
		} else if (value instanceof String) {
			String str = ((String)value).toLowerCase();
			fields[0] = new TextField(id, str, store);
		} else {
			throw new IllegalArgumentException("Unsupported attribute value class: " + value.getClass().getName());
		}
		return fields;
	}
}
