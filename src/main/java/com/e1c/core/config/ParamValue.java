package com.e1c.core.config;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.text.parsers.FuncArgs;
import com.e1c.meta.Nullable;
import com.e1c.meta.Stateless;

/**
 * Converts the text of a config parameter to the class of its default value.
 */
@Stateless
public final class ParamValue {

	private ParamValue() {
	}

	/**
	 * Gives defaultValue for null text; otherwise converts as FuncArgs.convert does.
	 * 
	 * @throws IllegalFormatException when the text does not convert or the class is not supported
	 */
	public static <T> T convert(@Nullable String text, T defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		return FuncArgs.convert(text, defaultValue);
	}
}
