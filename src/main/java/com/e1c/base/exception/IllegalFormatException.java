package com.e1c.base.exception;

/**
 * A value does not have the expected format.
 */
public class IllegalFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalFormatException(String message) {
		super(message);
	}

	public IllegalFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
