/*
 * Holds a signed millisecond count; the of* factories scale units to milliseconds, the to* methods
 * divide back, and toString breaks the amount into days, hours, minutes and seconds with
 * three-digit milliseconds.
 */
package com.e1c.base.time;

import com.e1c.meta.Immutable;

/**
 * An amount of time in milliseconds. Its text is short and readable, e.g. "1d 2h 3m 4.005s",
 * "12m 0.000s" or "350ms".
 */
@Immutable
public final class Duration implements Comparable<Duration> {

	protected static final long MillisInSecond = 1000L;
	protected static final long MillisInMinute = 60L * MillisInSecond;
	protected static final long MillisInHour = 60L * MillisInMinute;
	protected static final long MillisInDay = 24L * MillisInHour;

	protected final long millis;

	protected Duration(long millis) {
		this.millis = millis;
	}

	public static Duration ofMillis(long millis) {
		return new Duration(millis);
	}

	public static Duration ofSeconds(long seconds) {
		// multiplyExact throws ArithmeticException instead of wrapping when the count overflows a
		// long; the same holds for minutes, hours and days.
		return ofMillis(Math.multiplyExact(seconds, MillisInSecond));
	}

	public static Duration ofMinutes(long minutes) {
		return ofMillis(Math.multiplyExact(minutes, MillisInMinute));
	}

	public static Duration ofHours(long hours) {
		return ofMillis(Math.multiplyExact(hours, MillisInHour));
	}

	public static Duration ofDays(long days) {
		return ofMillis(Math.multiplyExact(days, MillisInDay));
	}

	public long toMillis() {
		return millis;
	}

	/**
	 * Whole minutes, truncated toward zero; the same holds for hours and days.
	 */
	public long toMinutes() {
		return millis / MillisInMinute;
	}

	public long toHours() {
		return millis / MillisInHour;
	}

	public long toDays() {
		return millis / MillisInDay;
	}

	@Override
	public int compareTo(Duration other) {
		return Long.compare(millis, other.millis);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Duration && ((Duration) obj).millis == millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(millis);
	}

	@Override
	public String toString() {
		long rest = millis;
		StringBuilder sb = new StringBuilder();
		if (rest < 0) {
			sb.append('-');
			// Long.MIN_VALUE has no positive counterpart, so it is shown as Long.MAX_VALUE, one
			// millisecond short.
			rest = rest == Long.MIN_VALUE ? Long.MAX_VALUE : -rest;
		}
		// Below one second only milliseconds are shown, e.g. 350 gives "350ms" and -5 gives
		// "-5ms".
		if (rest < MillisInSecond) {
			return sb.append(rest).append("ms").toString();
		}
		long days = rest / MillisInDay;
		rest %= MillisInDay;
		long hours = rest / MillisInHour;
		rest %= MillisInHour;
		long minutes = rest / MillisInMinute;
		rest %= MillisInMinute;
		if (days > 0) {
			sb.append(days).append("d ");
		}
		// Once a larger unit is shown every smaller one follows even at zero: 3600000 ms gives "1h
		// 0m 0.000s".
		if (days > 0 || hours > 0) {
			sb.append(hours).append("h ");
		}
		if (days > 0 || hours > 0 || minutes > 0) {
			sb.append(minutes).append("m ");
		}
		sb.append(rest / MillisInSecond).append('.');
		// Pads milliseconds to three digits: 5 gives "005", so 4005 ms prints "4.005s".
		String ms = Long.toString(rest % MillisInSecond);
		for (int i = ms.length(); i < 3; i++) {
			sb.append('0');
		}
		return sb.append(ms).append('s').toString();
	}
}
