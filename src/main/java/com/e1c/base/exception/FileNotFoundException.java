/*
 * Unchecked failure for a missing file, a kind of FsException.
 */
package com.e1c.base.exception;

public class FileNotFoundException extends FsException {

	private static final long serialVersionUID = 1L;

	public FileNotFoundException(String message) {
		super(message);
	}

	public FileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * E.g. notFound("a/b.txt") gives the message "File not found: a/b.txt".
	 */
	public static FileNotFoundException notFound(String filePath) {
		return new FileNotFoundException("File not found: " + filePath);
	}
}
