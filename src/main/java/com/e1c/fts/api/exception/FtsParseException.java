/*
 * Parse error, e.g. thrown by FtsEvent.fromText for unknown event text; the cause is optional.
 */
package com.e1c.fts.api.exception;

public class FtsParseException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsParseException(String message) {
		super(message);
	}

	public FtsParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
