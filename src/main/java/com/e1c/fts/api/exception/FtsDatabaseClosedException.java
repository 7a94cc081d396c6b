/*
 * Closed-object error for one database, naming its source id and carrying no cause.
 */
package com.e1c.fts.api.exception;

public class FtsDatabaseClosedException extends FtsObjectClosedException {

	private static final long serialVersionUID = 1L;

	public FtsDatabaseClosedException(String sourceId) {
		super("Database is closed: " + sourceId, null);
	}
}
