/*
 * Root of these unchecked I/O exceptions.
 */
package com.e1c.base.exception;

/**
 * Unchecked input/output failure.
 */
public class IoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IoException(String message) {
		super(message);
	}

	public IoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, Throwable takes the message from the cause's toString.
	 */
	public IoException(Throwable cause) {
		super(cause);
	}
}
