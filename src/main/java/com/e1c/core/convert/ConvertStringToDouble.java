package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Reads a double number such as "-1.5", "2e10", "NaN" or "Infinity"; white space around it is
 * allowed.
 */
public class ConvertStringToDouble implements IDirectConvert<String, Double> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Double.class;
	}

	@Override
	public Double convert(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException ex) {
			throw new ConvertException(value, getOriginType(), getTargetType(), ex);
		}
	}
}
