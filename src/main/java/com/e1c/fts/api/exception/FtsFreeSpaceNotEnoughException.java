/*
 * Error for insufficient free space; the caller supplies the whole message text.
 */
package com.e1c.fts.api.exception;

public class FtsFreeSpaceNotEnoughException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsFreeSpaceNotEnoughException(String message) {
		super(message);
	}
}
