package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Reads a whole number leniently, as {@link ConvertStringToBigIntegerLoyal} does; a number out
 * of the short range is refused.
 */
public class ConvertStringToShortLoyal implements IDirectConvert<String, Short> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Short.class;
	}

	@Override
	public Short convert(String value) {
		if (value == null) {
			return null;
		}
		return (short) ConvertStringToBigIntegerLoyal.readLong(value, getTargetType(), Short.MIN_VALUE, Short.MAX_VALUE);
	}
}
