package com.e1c.base.time;

import com.e1c.meta.Immutable;

/**
 * A point in time with millisecond precision. Calendar arithmetic uses the local time zone.
 */
@Immutable
public interface IDateTime {

	/**
	 * Milliseconds since 1970-01-01T00:00:00Z.
	 */
	long toEpochMilli();

	/**
	 * The same local time of day, the given number of calendar days later (earlier when negative).
	 */
	IDateTime plusDays(long days);

	IDateTime plusHours(long hours);

	IDateTime plusSeconds(long seconds);

	/**
	 * Compares the points in time alone.
	 */
	default int compareTo(IDateTime other) {
		return Long.compare(toEpochMilli(), other.toEpochMilli());
	}
}
