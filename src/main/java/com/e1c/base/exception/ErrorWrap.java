package com.e1c.base.exception;

/**
 * Unchecked wrapper of a checked exception. It carries no information of its own, so
 * {@code ErrorTools.unwrapDeep} peels it off.
 */
public class ErrorWrap extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ErrorWrap(Throwable cause) {
		super(cause);
	}

	/**
	 * Runtime exceptions are returned as they are, errors are rethrown, anything else is wrapped.
	 */
	public static RuntimeException toRuntimeException(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return new ErrorWrap(e);
	}
}
