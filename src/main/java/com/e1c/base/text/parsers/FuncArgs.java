package com.e1c.base.text.parsers;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.meta.Immutable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The arguments of a {@link ParsedFunc}, as text, with typed reading.
 */
@Immutable
public class FuncArgs {

	public static final FuncArgs Empty = new FuncArgs(Collections.emptyList());

	/**
	 * The argument texts in order; unmodifiable.
	 */
	public final List<String> funcArgs;

	public FuncArgs(List<String> funcArgs) {
		this.funcArgs = Collections.unmodifiableList(funcArgs);
	}

	/**
	 * The argument at the index converted to the class of the default value, or the default value
	 * when there is no such argument. See {@link #convert}.
	 */
	public <T> T getArg(int index, T defaultValue) {
		if (index >= funcArgs.size()) {
			return defaultValue;
		}
		return convert(funcArgs.get(index), defaultValue);
	}

	/**
	 * Converts a text to the class of the default value: String, Integer, Long, Float, Double or
	 * Boolean (true/false, yes/no, on/off, 1/0, case ignored). A null default gives the text. Blank
	 * text gives the default value, except for String.
	 * 
	 * @throws IllegalFormatException when the text does not convert, or the class is none of these
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(String text, T defaultValue) {
		if (defaultValue == null || defaultValue instanceof String) {
			return (T) text;
		}
		String s = text.trim();
		if (s.isEmpty()) {
			return defaultValue;
		}
		try {
			if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(s);
			}
			if (defaultValue instanceof Long) {
				return (T) Long.valueOf(s);
			}
			if (defaultValue instanceof Float) {
				return (T) Float.valueOf(s);
			}
			if (defaultValue instanceof Double) {
				return (T) Double.valueOf(s);
			}
			if (defaultValue instanceof Boolean) {
				return (T) parseBoolean(s);
			}
		} catch (NumberFormatException e) {
			throw new IllegalFormatException("Value '" + s + "' is not a " + defaultValue.getClass().getSimpleName(), e);
		}
		throw new IllegalFormatException("Unsupported value type: " + defaultValue.getClass().getName());
	}

	protected static Boolean parseBoolean(String s) {
		switch (s.toLowerCase(Locale.ROOT)) {
		case "true":
		case "yes":
		case "on":
		case "1":
			return Boolean.TRUE;
		case "false":
		case "no":
		case "off":
		case "0":
			return Boolean.FALSE;
		default:
			throw new IllegalFormatException("Value '" + s + "' is not a Boolean");
		}
	}
}
