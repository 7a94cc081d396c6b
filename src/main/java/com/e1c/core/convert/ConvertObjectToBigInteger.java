/*
 * Converts any object to BigInteger: null and BigInteger pass through, text is read leniently,
 * booleans give one or zero, and other numbers go through ConvertObjectToBigDecimal.toBigDecimal
 * and must then be whole.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.math.BigInteger;

/**
 * Whole numbers keep their value, other numbers must be whole; true and false give 1 and 0, text
 * is read by {@link ConvertStringToBigIntegerLoyal}.
 */
public class ConvertObjectToBigInteger implements IDirectConvert<Object, BigInteger> {

	protected final ConvertStringToBigIntegerLoyal fromString = new ConvertStringToBigIntegerLoyal();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return BigInteger.class;
	}

	@Override
	public BigInteger convert(Object value) {
		if (value == null || value instanceof BigInteger) {
			return (BigInteger)value;
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? BigInteger.ONE : BigInteger.ZERO;
		}
		if (value instanceof Number) {
			try {
				// toBigIntegerExact throws ArithmeticException on a fraction, so 2.5 fails while
				// 2.0 gives 2; NaN and infinity fail earlier with NumberFormatException.
				return ConvertObjectToBigDecimal.toBigDecimal((Number)value).toBigIntegerExact();
			} catch (ArithmeticException | NumberFormatException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		// Any type not matched above is refused.
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
