/*
 * Closed-object error with a fixed message and no cause, covering all databases together.
 */
package com.e1c.fts.api.exception;

public class FtsDatabasesClosedException extends FtsObjectClosedException {

	private static final long serialVersionUID = 1L;

	public FtsDatabasesClosedException() {
		super("Databases are closed.", null);
	}
}
