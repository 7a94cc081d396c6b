/*
 * Converts text to a UUID: trims it, strips one pair of surrounding braces, checks the hex groups,
 * then builds the UUID from two 16-digit halves.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Reads a UUID in the usual form "01234567-89ab-cdef-0123-456789abcdef", also without the
 * dashes, in braces and with white space around.
 */
public class ConvertStringToUuid implements IDirectConvert<String, UUID> {

	/**
	 * Each dash is optional, so 32 hex digits in a row also match; the groups keep their
	 * 8-4-4-4-12 digit counts.
	 */
	protected static final Pattern UuidPattern = Pattern.compile(
		"([0-9a-fA-F]{8})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{4})-?([0-9a-fA-F]{12})");

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return UUID.class;
	}

	@Override
	public UUID convert(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		if (text.length() > 2 && text.charAt(0) == '{' && text.charAt(text.length() - 1) == '}') {
			text = text.substring(1, text.length() - 1).trim();
		}
		if (!UuidPattern.matcher(text).matches()) {
			throw new ConvertException(value, getOriginType(), getTargetType(), null);
		}
		String hex = text.replace("-", "");
		// The first 16 digits give the most significant long; parseUnsignedLong also accepts
		// halves above Long.MAX_VALUE, such as ones starting with 'f'.
		long msb = Long.parseUnsignedLong(hex.substring(0, 16), 16);
		long lsb = Long.parseUnsignedLong(hex.substring(16), 16);
		return new UUID(msb, lsb);
	}
}
