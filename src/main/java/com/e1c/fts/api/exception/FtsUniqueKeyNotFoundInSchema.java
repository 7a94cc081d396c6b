package com.e1c.fts.api.exception;

/**
 * A document schema declares no unique key attribute.
 */
public class FtsUniqueKeyNotFoundInSchema extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsUniqueKeyNotFoundInSchema() {
		super("Unique key not found in schema.");
	}

	public FtsUniqueKeyNotFoundInSchema(String message) {
		super(message);
	}
}
