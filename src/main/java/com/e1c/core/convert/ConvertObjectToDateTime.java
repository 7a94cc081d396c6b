/*
 * Converts an object to IDateTime, checking types in the same order as ConvertObjectToDate except
 * that IDateTime comes first and passes through. A Date goes through DateTime.of; numbers,
 * Calendar and Instant become epoch milliseconds for a new DateTime; text is parsed by AnyDate.
 * Other types throw ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.time.AnyDate;
import com.e1c.core.time.DateTime;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

/**
 * Date-times and dates, numbers as epoch milliseconds, and text in one of the forms
 * {@link AnyDate} reads.
 */
public class ConvertObjectToDateTime implements IDirectConvert<Object, IDateTime> {

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return IDateTime.class;
	}

	@Override
	public IDateTime convert(Object value) {
		if (value == null || value instanceof IDateTime) {
			return (IDateTime)value;
		}
		if (value instanceof Date) {
			return DateTime.of((Date)value);
		}
		if (value instanceof Number) {
			// longValue cuts off any fraction, so 2.7 gives 2 milliseconds after the epoch.
			return new DateTime(((Number)value).longValue());
		}
		if (value instanceof Calendar) {
			return new DateTime(((Calendar)value).getTimeInMillis());
		}
		if (value instanceof Instant) {
			return new DateTime(((Instant)value).toEpochMilli());
		}
		if (value instanceof CharSequence) {
			try {
				// AnyDate.parse already returns an IDateTime, so its result is returned as it is;
				// its runtime failures are wrapped.
				return AnyDate.parse(value.toString());
			} catch (RuntimeException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
