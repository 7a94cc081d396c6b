package com.e1c.core.config;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.meta.Nullable;
import com.e1c.meta.Stateless;

import java.util.Locale;

/**
 * Converts the text of a config parameter to the class of its default value.
 */
@Stateless
public final class ParamValue {

	private ParamValue() {
	}

	/**
	 * Gives defaultValue for null text, and for blank text unless defaultValue is text. A null
	 * defaultValue gives the text itself. Supported classes: String, Integer, Long, Float, Double
	 * and Boolean (true/false, yes/no, on/off, 1/0, case ignored); numbers are trimmed first.
	 * 
	 * @throws IllegalFormatException when the text does not convert or the class is none of these
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(@Nullable String text, T defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		if (defaultValue == null || defaultValue instanceof String) {
			return (T)text;
		}
		String s = text.trim();
		if (s.isEmpty()) {
			return defaultValue;
		}
		try {
			if (defaultValue instanceof Integer) {
				return (T)Integer.valueOf(s);
			}
			if (defaultValue instanceof Long) {
				return (T)Long.valueOf(s);
			}
			if (defaultValue instanceof Float) {
				return (T)Float.valueOf(s);
			}
			if (defaultValue instanceof Double) {
				return (T)Double.valueOf(s);
			}
		} catch (NumberFormatException e) {
			throw new IllegalFormatException("Value '" + s + "' is not a " + defaultValue.getClass().getSimpleName(), e);
		}
		if (defaultValue instanceof Boolean) {
			switch (s.toLowerCase(Locale.ROOT)) {
			case "true":
			case "yes":
			case "on":
			case "1":
				return (T)Boolean.TRUE;
			case "false":
			case "no":
			case "off":
			case "0":
				return (T)Boolean.FALSE;
			default:
				throw new IllegalFormatException("Value '" + s + "' is not a Boolean");
			}
		}
		throw new IllegalFormatException("Unsupported value type: " + defaultValue.getClass().getName());
	}
}
