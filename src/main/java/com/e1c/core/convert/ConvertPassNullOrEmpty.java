package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.meta.PassNull;

/**
 * Wraps a converter so that null and empty text give null without calling it.
 */
public class ConvertPassNullOrEmpty<S, T> extends ConvertPassNull<S, T> {

	public ConvertPassNullOrEmpty(IDirectConvert<S, T> converter) {
		super(converter);
	}

	/**
	 * Null for a null converter; a converter wrapped already is returned as it is.
	 */
	@PassNull
	public static <S, T> IDirectConvert<S, T> wrap(IDirectConvert<S, T> converter) {
		if (converter == null || converter instanceof ConvertPassNullOrEmpty) {
			return converter;
		}
		return new ConvertPassNullOrEmpty<>(converter);
	}

	@Override
	protected boolean isNull(S value) {
		return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
	}
}
