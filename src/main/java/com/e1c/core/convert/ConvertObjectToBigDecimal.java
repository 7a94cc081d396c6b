/*
 * Converts any object to BigDecimal by checking its type in order: null and BigDecimal pass
 * through, text goes to ConvertStringToBigDecimal, booleans become one or zero, and numbers go
 * through toBigDecimal. The BigInteger, Integer and Long converters reuse toBigDecimal for their
 * number cases. Other types, and NaN or infinite floating values, end in ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Numbers keep their exact value (a float or double its shortest decimal form), true and false
 * give 1 and 0, text is read by {@link ConvertStringToBigDecimal}.
 */
public class ConvertObjectToBigDecimal implements IDirectConvert<Object, BigDecimal> {

	protected final ConvertStringToBigDecimal fromString = new ConvertStringToBigDecimal();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return BigDecimal.class;
	}

	@Override
	public BigDecimal convert(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal)value;
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Number) {
			try {
				return toBigDecimal((Number)value);
			} catch (NumberFormatException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}

	/**
	 * @throws NumberFormatException for NaN and infinite values
	 */
	protected static BigDecimal toBigDecimal(Number value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal)value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger)value);
		}
		if (value instanceof Double || value instanceof Float) {
			double d = value.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new NumberFormatException("Not a finite number: " + value);
			}
			// Building from toString rather than from the double keeps the short decimal form, so
			// 0.1 gives 0.1 and not its long binary expansion.
			return new BigDecimal(value.toString());
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// longValue is exact for these four wrapper types, so no precision is lost.
			return BigDecimal.valueOf(value.longValue());
		}
		// Any other Number kind is read from its text.
		return new BigDecimal(value.toString());
	}
}
