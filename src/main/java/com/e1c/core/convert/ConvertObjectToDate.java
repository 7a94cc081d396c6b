/*
 * Converts an object to java.util.Date by its type: a Date passes through, IDateTime, Calendar and
 * Instant give their instant, numbers count epoch milliseconds, and text is parsed by AnyDate. A
 * parse failure or an unknown type ends in ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.time.AnyDate;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates and date-times, numbers as epoch milliseconds, and text in one of the forms
 * {@link AnyDate} reads.
 */
public class ConvertObjectToDate implements IDirectConvert<Object, Date> {

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Date.class;
	}

	@Override
	public Date convert(Object value) {
		if (value == null || value instanceof Date) {
			return (Date)value;
		}
		if (value instanceof IDateTime) {
			return new Date(((IDateTime)value).toEpochMilli());
		}
		if (value instanceof Number) {
			// longValue drops any fraction, so 1500.9 gives 1500 milliseconds after the epoch.
			return new Date(((Number)value).longValue());
		}
		if (value instanceof Calendar) {
			return ((Calendar)value).getTime();
		}
		if (value instanceof Instant) {
			return Date.from((Instant)value);
		}
		if (value instanceof CharSequence) {
			try {
				// Any runtime failure of AnyDate.parse is wrapped, with that failure kept as the
				// cause.
				return new Date(AnyDate.parse(value.toString()).toEpochMilli());
			} catch (RuntimeException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
