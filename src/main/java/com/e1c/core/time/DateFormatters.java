package com.e1c.core.time;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.function.Supplier;

/**
 * Shared date formats, one instance per thread. They format a {@link java.util.Date} (so also a
 * {@link DateTime}) or epoch milliseconds in the local time zone, and parse strictly.
 */
public class DateFormatters {

	/**
	 * ISO 8601 basic format to seconds, e.g. "20240131T123456". It has no characters that are
	 * illegal in file names.
	 */
	public static final Supplier<DateFormat> Iso8601_Compact = perThread("yyyyMMdd'T'HHmmss");

	protected DateFormatters() {
	}

	protected static Supplier<DateFormat> perThread(String pattern) {
		ThreadLocal<DateFormat> formats = ThreadLocal.withInitial(() -> {
			DateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format;
		});
		return formats::get;
	}
}
