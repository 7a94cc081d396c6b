package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.math.BigDecimal;

/**
 * Reads a decimal number such as "-12.50" or "1.5E3"; white space around it is allowed.
 */
public class ConvertStringToBigDecimal implements IDirectConvert<String, BigDecimal> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return BigDecimal.class;
	}

	@Override
	public BigDecimal convert(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException ex) {
			throw new ConvertException(value, getOriginType(), getTargetType(), ex);
		}
	}
}
