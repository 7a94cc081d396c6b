/*
 * Not-found error whose message names the index that could not be found.
 */
package com.e1c.fts.api.exception;

public class FtsIndexNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsIndexNotFoundException(String indexName) {
		super("Index not found: " + indexName);
	}
}
