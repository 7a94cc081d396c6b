/*
 * Wraps a BytesRef as a Lucene field, choosing the type from its length and the Store flag. Values
 * up to IndexWriter.MAX_TERM_LENGTH bytes are indexed as one exact term, stored or not. Longer
 * values are only stored, or rejected when not stored. The three frozen types are shared by every
 * instance.
 */
package com.e1c.lucene.document;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.util.BytesRef;

/**
 * Binary data indexed as one untokenized term (like a string field holding bytes) and stored
 * when asked. Data longer than a term may be is only stored.
 */
public class BinaryField extends Field {

	public static final FieldType TYPE_NOT_STORED = newType(true, false);
	public static final FieldType TYPE_STORED = newType(true, true);
	public static final FieldType TYPE_ONLY_STORED = newType(false, true);

	public BinaryField(String name, BytesRef value, Store store) {
		super(name, value, selectType(name, value, store));
	}

	protected static FieldType selectType(String name, BytesRef value, Store store) {
		boolean stored = store == Store.YES;
		if (value.length <= IndexWriter.MAX_TERM_LENGTH) {
			return stored ? TYPE_STORED : TYPE_NOT_STORED;
		}
		if (stored) {
			return TYPE_ONLY_STORED;
		}
		// A value over the term limit with Store.NO would be neither indexed nor stored, so it is
		// refused.
		throw new IllegalArgumentException("Binary field " + name + " of " + value.length
			+ " bytes is too long to be indexed, max " + IndexWriter.MAX_TERM_LENGTH);
	}

	protected static FieldType newType(boolean indexed, boolean stored) {
		FieldType type = new FieldType();
		if (indexed) {
			type.setIndexOptions(IndexOptions.DOCS);
			// A single untokenized term with DOCS only has no frequencies or positions, so norms
			// would add nothing.
			type.setOmitNorms(true);
			type.setTokenized(false);
		}
		type.setStored(stored);
		type.freeze();
		return type;
	}
}
