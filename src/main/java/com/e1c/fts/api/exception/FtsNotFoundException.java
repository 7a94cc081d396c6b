package com.e1c.fts.api.exception;

/**
 * Something asked for by name does not exist.
 */
public class FtsNotFoundException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsNotFoundException(String message) {
		super(message);
	}
}
