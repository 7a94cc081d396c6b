/*
 * A kind of IoException, so handlers catching IoException also catch file system failures.
 */
package com.e1c.base.exception;

/**
 * A file system operation failed.
 */
public class FsException extends IoException {

	private static final long serialVersionUID = 1L;

	public FsException(String message) {
		super(message);
	}

	public FsException(String message, Throwable cause) {
		super(message, cause);
	}
}
