/*
 * Builds its message from the value, the simple names of both types and the cause's message,
 * leaving out each part that is null.
 */
package com.e1c.base.exception;

/**
 * A value could not be converted from one type to another.
 */
public class ConvertException extends IllegalFormatException {

	private static final long serialVersionUID = 1L;

	public ConvertException(Object value, Class<?> originType, Class<?> targetType, Throwable cause) {
		super(makeMessage(value, originType, targetType, cause), cause);
	}

	/**
	 * E.g. value "abc", String to Integer, cause message "bad digit" gives: Can not convert value
	 * 'abc' from String to Integer: bad digit.
	 */
	protected static String makeMessage(Object value, Class<?> originType, Class<?> targetType, Throwable cause) {
		StringBuilder sb = new StringBuilder("Can not convert value '").append(value).append("'");
		if (originType != null) {
			sb.append(" from ").append(originType.getSimpleName());
		}
		if (targetType != null) {
			sb.append(" to ").append(targetType.getSimpleName());
		}
		if (cause != null && cause.getMessage() != null) {
			sb.append(": ").append(cause.getMessage());
		}
		return sb.toString();
	}
}
