/*
 * Maps a fixed set of words to true or false after trimming and lower-casing; any other text,
 * including empty or blank text, throws ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.util.Locale;

/**
 * Reads "true"/"false", "1"/"0", "yes"/"no", "да"/"нет" or "истина"/"ложь", in any case and with
 * white space around.
 */
public class ConvertStringToBoolean implements IDirectConvert<String, Boolean> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return Boolean.class;
	}

	@Override
	public Boolean convert(String value) {
		if (value == null) {
			return null;
		}
		// Locale.ROOT keeps the lower-casing independent of the default locale, so " TRUE " and
		// "Да" both match their cases.
		switch (value.trim().toLowerCase(Locale.ROOT)) {
		case "true":
		case "1":
		case "yes":
		case "да":
		case "истина":
			return Boolean.TRUE;
		case "false":
		case "0":
		case "no":
		case "нет":
		case "ложь":
			return Boolean.FALSE;
		default:
			throw new ConvertException(value, getOriginType(), getTargetType(), null);
		}
	}
}
