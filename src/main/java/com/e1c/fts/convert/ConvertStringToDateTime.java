/*
 * Parses a string into an IDateTime and returns null for null input. The compact ISO 8601 form is
 * parsed to a Date and wrapped by DateTime.of, while other text goes straight to AnyDate.parse.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.time.AnyDate;
import com.e1c.core.time.DateFormatters;
import com.e1c.core.time.DateTime;

/**
 * Convert String to DateTime
 */
public class ConvertStringToDateTime implements IDirectConvert<String, IDateTime> {

	public ConvertStringToDateTime() {
	}

	@Override
	public Class<?> getTargetType() {
		return IDateTime.class;
	}

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public IDateTime convert(String value) {
		if (value == null) {
			return null;
		}
		try  {
			IDateTime ret;
			// try to parse as ISO 8601 compact format
			if (AnyDate.isCompactIso8601(value)) {
				ret = DateTime.of(DateFormatters.Iso8601_Compact.get().parse(value));
			} else {
				ret = AnyDate.parse(value);
			}
			return ret;
		} catch (Exception ex) {
			// Every failure, including unchecked ones from either parser, surfaces as
			// ConvertException naming the input and both types.
			throw new ConvertException(value, getOriginType(), getTargetType(), ex);
		}
	}
	

}
