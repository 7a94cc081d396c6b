/*
 * Not-found error naming a source id; IFtsLogManager.getDbLoggers declares it.
 */
package com.e1c.fts.api.exception;

public class FtsSourceNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsSourceNotFoundException(String sourceId) {
		super("Source not found: " + sourceId);
	}
}
