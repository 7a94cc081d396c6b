/*
 * Not-found error for a missing configuration file, with the path placed in its message.
 */
package com.e1c.fts.api.exception;

public class FtsConfigFileNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsConfigFileNotFoundException(String path) {
		super("Config file not found: " + path);
	}
}
