/*
 * Converts any object to Long: a Long passes through, smaller whole wrappers widen directly, text
 * is read leniently, booleans give 1 or 0, and other numbers go through
 * ConvertObjectToBigDecimal.toBigDecimal and must be whole and within the long range.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Numbers must be whole and fit the long range; true and false give 1 and 0, text is read by
 * {@link ConvertStringToLongLoyal}.
 */
public class ConvertObjectToLong implements IDirectConvert<Object, Long> {

	protected final ConvertStringToLongLoyal fromString = new ConvertStringToLongLoyal();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Long.class;
	}

	@Override
	public Long convert(Object value) {
		if (value == null || value instanceof Long) {
			return (Long)value;
		}
		// Integer, Short and Byte always fit a long, so they skip the BigDecimal path.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Long.valueOf(((Number)value).longValue());
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? Long.valueOf(1) : Long.valueOf(0);
		}
		if (value instanceof Number) {
			try {
				// longValueExact rejects fractions and values past the long range, so 7.0 gives 7
				// while 7.5, or a BigInteger of 2^63, fails.
				return ConvertObjectToBigDecimal.toBigDecimal((Number)value).longValueExact();
			} catch (ArithmeticException | NumberFormatException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
