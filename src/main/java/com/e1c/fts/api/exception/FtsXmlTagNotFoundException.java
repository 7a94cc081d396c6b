/*
 * Not-found error naming an XML tag that was expected but absent.
 */
package com.e1c.fts.api.exception;

public class FtsXmlTagNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsXmlTagNotFoundException(String tagName) {
		super("XML tag not found: " + tagName);
	}
}
