/*
 * Unchecked failure for a missing folder, a kind of FsException.
 */
package com.e1c.base.exception;

public class FolderNotFoundException extends FsException {

	private static final long serialVersionUID = 1L;

	public FolderNotFoundException(String message) {
		super(message);
	}

	public FolderNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * E.g. notFound("logs") gives the message "Folder not found: logs".
	 */
	public static FolderNotFoundException notFound(String folderPath) {
		return new FolderNotFoundException("Folder not found: " + folderPath);
	}
}
