/*
 * Error naming a class and the member of it that was used before being initialized.
 */
package com.e1c.fts.api.exception;

public class FtsObjectNotInitializedException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsObjectNotInitializedException(Class<?> objectClass, String member) {
		super("Object is not initialized: " + objectClass.getName() + ", " + member);
	}
}
