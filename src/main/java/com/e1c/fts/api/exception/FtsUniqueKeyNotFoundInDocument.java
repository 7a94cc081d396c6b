package com.e1c.fts.api.exception;

/**
 * A document lacks an attribute that its schema marks as a unique key.
 */
public class FtsUniqueKeyNotFoundInDocument extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsUniqueKeyNotFoundInDocument(String attrId) {
		super("Unique key attribute not found in document: " + attrId);
	}
}
