package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.meta.PassNull;

/**
 * Wraps a converter so that null gives null without calling it.
 */
public class ConvertPassNull<S, T> implements IDirectConvert<S, T> {

	protected final IDirectConvert<S, T> converter;

	public ConvertPassNull(IDirectConvert<S, T> converter) {
		this.converter = converter;
	}

	/**
	 * Null for a null converter; a converter wrapped already is returned as it is.
	 */
	@PassNull
	public static <S, T> IDirectConvert<S, T> wrap(IDirectConvert<S, T> converter) {
		if (converter == null || converter instanceof ConvertPassNull) {
			return converter;
		}
		return new ConvertPassNull<>(converter);
	}

	@Override
	public Class<?> getOriginType() {
		return converter.getOriginType();
	}

	@Override
	public Class<?> getTargetType() {
		return converter.getTargetType();
	}

	@Override
	public T convert(S value) {
		if (isNull(value)) {
			return null;
		}
		return converter.convert(value);
	}

	protected boolean isNull(S value) {
		return value == null;
	}
}
