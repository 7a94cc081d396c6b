package com.e1c.fts.api.exception;

/**
 * An unknown function (verb) in the request path.
 */
public class FtsFunctionNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsFunctionNotFoundException(String function) {
		super("Function not found: " + function);
	}
}
