package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Reads a whole number leniently, as {@link ConvertStringToBigIntegerLoyal} does; a number out
 * of the long range is refused.
 */
public class ConvertStringToLongLoyal implements IDirectConvert<String, Long> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Long.class;
	}

	@Override
	public Long convert(String value) {
		if (value == null) {
			return null;
		}
		return ConvertStringToBigIntegerLoyal.readLong(value, getTargetType(), Long.MIN_VALUE, Long.MAX_VALUE);
	}
}
