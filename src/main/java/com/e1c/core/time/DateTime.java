package com.e1c.core.time;

import com.e1c.base.time.IDateTime;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * A point in time. It is a {@link Date}, so date formats and date converters take it. Hours and
 * calendar days are those of the local time zone; the text is the local time in ISO 8601, e.g.
 * "2024-01-31T12:34:56" or "2024-01-31T12:34:56.789", which {@link AnyDate#parse} reads back.
 */
public final class DateTime extends Date implements IDateTime {

	private static final long serialVersionUID = 1L;

	protected static final DateTimeFormatter textFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	protected static final DateTimeFormatter textFormatMillis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	public DateTime(long epochMilli) {
		super(epochMilli);
	}

	public static DateTime now() {
		return new DateTime(System.currentTimeMillis());
	}

	public static DateTime of(long epochMilli) {
		return new DateTime(epochMilli);
	}

	public static DateTime of(Date date) {
		return date instanceof DateTime ? (DateTime) date : new DateTime(date.getTime());
	}

	@Override
	public long toEpochMilli() {
		return getTime();
	}

	/**
	 * Hour of the day in the local time zone, 0..23.
	 */
	public int getHour() {
		return toLocal().getHour();
	}

	@Override
	public DateTime plusDays(long days) {
		return new DateTime(toLocal().plusDays(days).toInstant().toEpochMilli());
	}

	@Override
	public DateTime plusHours(long hours) {
		return new DateTime(Math.addExact(getTime(), Math.multiplyExact(hours, 3600_000L)));
	}

	@Override
	public DateTime plusSeconds(long seconds) {
		return new DateTime(Math.addExact(getTime(), Math.multiplyExact(seconds, 1000L)));
	}

	protected ZonedDateTime toLocal() {
		return Instant.ofEpochMilli(getTime()).atZone(ZoneId.systemDefault());
	}

	@Override
	public String toString() {
		return (getTime() % 1000L == 0 ? textFormat : textFormatMillis).format(toLocal());
	}
}
