package com.e1c.base.time;

import com.e1c.meta.Immutable;

/**
 * A range of hours of the day: count hours from the start hour, wrapping over midnight. For
 * example start 22 with count 4 holds the hours 22, 23, 0 and 1.
 */
@Immutable
public final class DayHours {

	/**
	 * From 22:00 to 06:00.
	 */
	public static final DayHours Night = new DayHours(22, 8);

	/**
	 * First hour, 0..23.
	 */
	public final int start;

	/**
	 * Number of hours, 0..24.
	 */
	public final int count;

	public DayHours(int start, int count) {
		this.start = start;
		this.count = count;
	}

	/**
	 * True when the hour of the day (0..23) lies in the range.
	 */
	public boolean isInRange(int hour) {
		return Math.floorMod(hour - start, 24) < count;
	}

	@Override
	public String toString() {
		return "start: " + start + ", count: " + count;
	}
}
