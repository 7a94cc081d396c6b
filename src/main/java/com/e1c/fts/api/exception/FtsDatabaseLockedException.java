/*
 * Error naming the source id of a locked database, without a cause.
 */
package com.e1c.fts.api.exception;

public class FtsDatabaseLockedException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsDatabaseLockedException(String sourceId) {
		super("Database is locked: " + sourceId);
	}
}
