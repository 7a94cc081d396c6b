package com.e1c.core.time;

import com.e1c.base.exception.IllegalFormatException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeTools {

	protected TimeTools() {
	}

	/**
	 * Reads a time unit name, ignoring case: "ms", "msec", "millis", "milliseconds"; "s", "sec",
	 * "second(s)"; "m", "min", "minute(s)"; "h", "hour(s)"; "d", "day(s)".
	 * An empty or null name means milliseconds.
	 * 
	 * @throws IllegalFormatException for an unknown name
	 */
	public static TimeUnit parseTimeUnit(String name) {
		String unit = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
		switch (unit) {
		case "":
		case "ms":
		case "msec":
		case "millis":
		case "millisecond":
		case "milliseconds":
			return TimeUnit.MILLISECONDS;
		case "s":
		case "sec":
		case "second":
		case "seconds":
			return TimeUnit.SECONDS;
		case "m":
		case "min":
		case "minute":
		case "minutes":
			return TimeUnit.MINUTES;
		case "h":
		case "hour":
		case "hours":
			return TimeUnit.HOURS;
		case "d":
		case "day":
		case "days":
			return TimeUnit.DAYS;
		default:
			throw new IllegalFormatException("Unknown time unit: '" + name + "'");
		}
	}
}
