package com.e1c.fts.api.exception;

/**
 * Base of the server's errors. Unchecked, so they pass through handlers and enumerations; the root
 * HTTP handler turns them into a status and a text body.
 */
public class FtsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FtsException(String message) {
		super(message);
	}

	public FtsException(String message, Throwable cause) {
		super(message, cause);
	}
}
