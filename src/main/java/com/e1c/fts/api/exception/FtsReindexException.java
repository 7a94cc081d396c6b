/*
 * Error raised for a reindex problem, with a message written by the caller.
 */
package com.e1c.fts.api.exception;

public class FtsReindexException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsReindexException(String message) {
		super(message);
	}
}
