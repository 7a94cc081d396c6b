/*
 * Converts any object to Double: a Double passes through, any other Number gives its doubleValue,
 * text goes to ConvertStringToDouble, booleans give 1.0 or 0.0, and other types throw
 * ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Numbers give their nearest double value; true and false give 1 and 0, text is read by
 * {@link ConvertStringToDouble}.
 */
public class ConvertObjectToDouble implements IDirectConvert<Object, Double> {

	protected final ConvertStringToDouble fromString = new ConvertStringToDouble();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Double.class;
	}

	@Override
	public Double convert(Object value) {
		if (value == null || value instanceof Double) {
			return (Double)value;
		}
		if (value instanceof Number) {
			// There is no range check: the long 9007199254740993 rounds to 9007199254740992, and a
			// BigDecimal too large for a double becomes infinity.
			return ((Number)value).doubleValue();
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? 1.0 : 0.0;
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
