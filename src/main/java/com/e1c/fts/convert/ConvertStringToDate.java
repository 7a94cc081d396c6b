/*
 * Parses a string into a java.util.Date and returns null for null input. A compact ISO 8601 string
 * goes through the formatter from DateFormatters.Iso8601_Compact, and any other text is parsed by
 * AnyDate and converted through epoch milliseconds.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.core.time.AnyDate;
import com.e1c.core.time.DateFormatters;

import java.util.Date;

/**
 * Convert String to Date
 */
public class ConvertStringToDate implements IDirectConvert<String, Date> {

	public ConvertStringToDate() {
	}

	@Override
	public Class<?> getTargetType() {
		return Date.class;
	}

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Date convert(String value) {
		if (value == null) {
			return null;
		}
		try  {
			Date ret;
			// try to parse as ISO 8601 compact format
			if (AnyDate.isCompactIso8601(value)) {
				ret = DateFormatters.Iso8601_Compact.get().parse(value);
			} else {
				ret = new Date(AnyDate.parse(value).toEpochMilli());
			}
			return ret;
		} catch (Exception ex) {
			// Any failure, checked or unchecked, is rewrapped as ConvertException carrying the
			// input and both types.
			throw new ConvertException(value, getOriginType(), getTargetType(), ex);
		}
	}
	

}
