/*
 * Widens a Short to an Integer of the same value, such as -3 to -3; null gives null.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

public class ConvertShortToInteger implements IDirectConvert<Short, Integer> {

	@Override
	public Class<?> getOriginType() {
		return Short.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Integer.class;
	}

	@Override
	public Integer convert(Short value) {
		return value == null ? null : Integer.valueOf(value.intValue());
	}
}
