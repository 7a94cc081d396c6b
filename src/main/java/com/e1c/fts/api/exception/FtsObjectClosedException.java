/*
 * Base error for closed objects: the public constructor names the object's class, while the
 * protected one lets subclasses write their own message and cause.
 */
package com.e1c.fts.api.exception;

public class FtsObjectClosedException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsObjectClosedException(Class<?> objectClass) {
		super("Object is closed: " + objectClass.getName());
	}

	protected FtsObjectClosedException(String message, Throwable cause) {
		super(message, cause);
	}
}
