/*
 * Wraps a Long count of milliseconds since the epoch in a Date, so 0 gives the epoch instant
 * itself; null gives null.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

import java.util.Date;

/**
 * Epoch milliseconds to a date.
 */
public class ConvertLongToDate implements IDirectConvert<Long, Date> {

	@Override
	public Class<?> getOriginType() {
		return Long.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Date.class;
	}

	@Override
	public Date convert(Long value) {
		return value == null ? null : new Date(value);
	}
}
