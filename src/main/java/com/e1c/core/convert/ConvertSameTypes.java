package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

/**
 * Passes values of one type through unchanged; other values are turned into text when the type
 * is String and refused otherwise.
 */
public class ConvertSameTypes implements IDirectConvert<Object, Object> {

	protected final Class<?> type;

	public ConvertSameTypes(Class<?> type) {
		this.type = type;
	}

	@Override
	public Class<?> getOriginType() {
		return type;
	}

	@Override
	public Class<?> getTargetType() {
		return type;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return value.toString();
		}
		throw new ConvertException(value, value.getClass(), type, null);
	}
}
