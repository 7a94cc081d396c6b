/*
 * Converts any object to Float: a Float passes through, any other Number gives its floatValue,
 * text goes to ConvertStringToFloat, booleans give 1 or 0, and other types throw ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Numbers give their nearest float value; true and false give 1 and 0, text is read by
 * {@link ConvertStringToFloat}.
 */
public class ConvertObjectToFloat implements IDirectConvert<Object, Float> {

	protected final ConvertStringToFloat fromString = new ConvertStringToFloat();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Float.class;
	}

	@Override
	public Float convert(Object value) {
		if (value == null || value instanceof Float) {
			return (Float)value;
		}
		if (value instanceof Number) {
			// There is no range check: 16777217 rounds to 16777216, and a double beyond the float
			// range becomes infinity.
			return ((Number)value).floatValue();
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? 1f : 0f;
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
