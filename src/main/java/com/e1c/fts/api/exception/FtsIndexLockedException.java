/*
 * Error for a locked index; the caller writes the message and may attach the underlying cause.
 */
package com.e1c.fts.api.exception;

public class FtsIndexLockedException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsIndexLockedException(String message) {
		super(message);
	}

	public FtsIndexLockedException(String message, Throwable cause) {
		super(message, cause);
	}
}
