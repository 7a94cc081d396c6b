package com.e1c.fts.api.exception;

/**
 * Reading or writing a serialized form (XML) failed.
 */
public class FtsSerializeException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsSerializeException(String message) {
		super(message);
	}

	public FtsSerializeException(String message, Throwable cause) {
		super(message, cause);
	}
}
