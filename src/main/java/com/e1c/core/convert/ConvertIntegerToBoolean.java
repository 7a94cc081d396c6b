/*
 * Maps an Integer to a Boolean by comparing it with zero, so both -5 and 1 give true; null gives
 * null.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

/**
 * Zero is false, any other number true.
 */
public class ConvertIntegerToBoolean implements IDirectConvert<Integer, Boolean> {

	@Override
	public Class<?> getOriginType() {
		return Integer.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Boolean.class;
	}

	@Override
	public Boolean convert(Integer value) {
		return value == null ? null : Boolean.valueOf(value.intValue() != 0);
	}
}
