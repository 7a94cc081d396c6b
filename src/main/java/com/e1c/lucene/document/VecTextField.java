package com.e1c.lucene.document;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * A tokenized text field that also keeps term vectors with positions and offsets, and offsets in
 * the postings, so fragments can be highlighted without analyzing the text again.
 */
public class VecTextField extends Field {

	public static final FieldType TYPE_NOT_STORED = newType(false);
	public static final FieldType TYPE_STORED = newType(true);

	public VecTextField(String name, String value, Store store) {
		super(name, value, store == Store.YES ? TYPE_STORED : TYPE_NOT_STORED);
	}

	protected static FieldType newType(boolean stored) {
		FieldType type = new FieldType();
		type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		type.setTokenized(true);
		type.setStoreTermVectors(true);
		type.setStoreTermVectorPositions(true);
		type.setStoreTermVectorOffsets(true);
		type.setStored(stored);
		type.freeze();
		return type;
	}
}
