package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Numbers must be whole and fit the short range; true and false give 1 and 0, text is read by
 * {@link ConvertStringToShortLoyal}.
 */
public class ConvertObjectToShort implements IDirectConvert<Object, Short> {

	protected final ConvertStringToShortLoyal fromString = new ConvertStringToShortLoyal();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Short.class;
	}

	@Override
	public Short convert(Object value) {
		if (value == null || value instanceof Short) {
			return (Short)value;
		}
		if (value instanceof Byte) {
			return Short.valueOf(((Number)value).shortValue());
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		if (value instanceof Boolean) {
			return ((Boolean)value) ? Short.valueOf((short)1) : Short.valueOf((short)0);
		}
		if (value instanceof Number) {
			try {
				return ConvertObjectToBigDecimal.toBigDecimal((Number)value).shortValueExact();
			} catch (ArithmeticException | NumberFormatException ex) {
				throw new ConvertException(value, value.getClass(), getTargetType(), ex);
			}
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
