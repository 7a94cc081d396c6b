/*
 * Converts any object to Integer: an Integer passes through, Short and Byte widen directly, text
 * is read leniently, booleans give 1 or 0, and other numbers go through
 * ConvertObjectToBigDecimal.toBigDecimal and must be whole and within the int range.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Numbers must be whole and fit the int range; true and false give 1 and 0, text is read by
 * {@link ConvertStringToIntegerLoyal}.
 */
public class ConvertObjectToInteger implements IDirectConvert<Object, Integer> {

	protected final ConvertStringToIntegerLoyal fromString = new ConvertStringToIntegerLoyal();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Integer.class;
	}

	@Override
	public Integer convert(Object value) {
		if (value == null || value instanceof Integer) {
			return (Integer)value;
		}
		// Short and Byte always fit an int, so they skip the BigDecimal path.
		if (value instanceof Short || value instanceof Byte) {
			return Integer.valueOf(((Number)value).intValue());
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? Integer.valueOf(1) : Integer.valueOf(0);
		}
		if (value instanceof Number) {
			try {
				// intValueExact throws ArithmeticException on a fraction or an overflow, so 3.0
				// gives 3 while 3.5 or the long 3000000000 fail.
				return ConvertObjectToBigDecimal.toBigDecimal((Number)value).intValueExact();
			} catch (ArithmeticException | NumberFormatException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
