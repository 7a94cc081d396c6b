package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Reads a whole number leniently, as {@link ConvertStringToBigIntegerLoyal} does; a number out
 * of the int range is refused.
 */
public class ConvertStringToIntegerLoyal implements IDirectConvert<String, Integer> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Integer.class;
	}

	@Override
	public Integer convert(String value) {
		if (value == null) {
			return null;
		}
		return (int) ConvertStringToBigIntegerLoyal.readLong(value, getTargetType(), Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
}
