package com.e1c.core.time;

import com.e1c.base.exception.IllegalFormatException;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a date written in one of the common forms. Without a zone offset the local time zone
 * applies. Accepted forms:
 * <ul>
 * <li>ISO 8601 extended: "2024-01-31", "2024-01-31T12:34", "2024-01-31T12:34:56.789", with 'T' or a
 * space between date and time, optionally followed by "Z" or an offset like "+03:00", "+0300", "+03";</li>
 * <li>ISO 8601 basic: "20240131", "20240131T1234", "20240131T123456", "20240131123456", with the
 * same optional fraction and offset;</li>
 * <li>day first: "31.01.2024", "31.01.2024 12:34", "31.01.2024 12:34:56".</li>
 * </ul>
 */
public class AnyDate {

	protected static final String Zone = "(Z|[+-]\\d{2}(?::?\\d{2})?)?";
	protected static final String Fraction = "(?:[.,](\\d{1,9}))?";

	protected static final Pattern CompactIso8601 = Pattern.compile("\\d{8}T\\d{6}");

	protected static final Pattern Extended = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})" + Fraction + ")?)?\\s*" + Zone);

	protected static final Pattern Basic = Pattern.compile(
			"(\\d{4})(\\d{2})(\\d{2})(?:T?(\\d{2})(\\d{2})(?:(\\d{2})" + Fraction + ")?)?" + Zone);

	protected static final Pattern DayFirst = Pattern.compile(
			"(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})(?:[T ]+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

	protected AnyDate() {
	}

	/**
	 * True for the ISO 8601 basic form of {@link DateFormatters#Iso8601_Compact}, e.g.
	 * "20240131T123456", with nothing before or after it.
	 */
	public static boolean isCompactIso8601(String text) {
		return CompactIso8601.matcher(text).matches();
	}

	/**
	 * @throws IllegalFormatException when the text has none of the accepted forms or holds an
	 *                                impossible date or time
	 */
	public static DateTime parse(String text) {
		String s = text.trim().toUpperCase(Locale.ROOT);
		Matcher m = Extended.matcher(s);
		if (!m.matches()) {
			m = Basic.matcher(s);
			if (!m.matches()) {
				m = DayFirst.matcher(s);
				if (!m.matches()) {
					throw new IllegalFormatException("Unrecognized date format: '" + text + "'");
				}
				return make(text, m.group(3), m.group(2), m.group(1), m.group(4), m.group(5), m.group(6), null, null);
			}
		}
		return make(text, m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7), m.group(8));
	}

	protected static DateTime make(String text, String year, String month, String day, String hour, String minute,
			String second, String fraction, String zone) {
		try {
			LocalDateTime local = LocalDateTime.of(toInt(year), toInt(month), toInt(day), toInt(hour), toInt(minute),
					toInt(second), toNanos(fraction));
			ZoneId zoneId = zone == null ? ZoneId.systemDefault() : toOffset(zone);
			return new DateTime(local.atZone(zoneId).toInstant().toEpochMilli());
		} catch (DateTimeException e) {
			throw new IllegalFormatException("Illegal date: '" + text + "'", e);
		}
	}

	protected static int toInt(String digits) {
		return digits == null ? 0 : Integer.parseInt(digits);
	}

	protected static int toNanos(String fraction) {
		if (fraction == null) {
			return 0;
		}
		StringBuilder sb = new StringBuilder(fraction);
		while (sb.length() < 9) {
			sb.append('0');
		}
		return Integer.parseInt(sb.toString());
	}

	protected static ZoneOffset toOffset(String zone) {
		if ("Z".equals(zone)) {
			return ZoneOffset.UTC;
		}
		String digits = zone.substring(1).replace(":", "");
		int hours = Integer.parseInt(digits.substring(0, 2));
		int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
		int sign = zone.charAt(0) == '-' ? -1 : 1;
		return ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes);
	}
}
