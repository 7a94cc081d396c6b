/*
 * Checks the date forms AnyDate accepts, the compact ISO 8601 format, text round trips, time unit
 * names and wrapping day-hour ranges.
 */
package com.e1c.core.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.time.DayHours;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DateTimeRulesTest {

	/**
	 * Uses the machine's default zone, so the expected values match however that machine is set.
	 */
	static long local(int y, int mo, int d, int h, int mi, int s) {
		return LocalDateTime.of(y, mo, d, h, mi, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	public void anyDateForms() {
		long expected = local(2024, 1, 31, 12, 34, 56);
		// Each form without a zone is read as local time and gives the same instant.
		assertEquals(expected, AnyDate.parse("2024-01-31T12:34:56").toEpochMilli());
		assertEquals(expected, AnyDate.parse("2024-01-31 12:34:56").toEpochMilli());
		assertEquals(expected, AnyDate.parse("20240131T123456").toEpochMilli());
		assertEquals(expected, AnyDate.parse("20240131123456").toEpochMilli());
		assertEquals(expected, AnyDate.parse("31.01.2024 12:34:56").toEpochMilli());
		assertEquals(local(2024, 1, 31, 0, 0, 0), AnyDate.parse("2024-01-31").toEpochMilli());
		// With Z the value is UTC: 2024-01-31 is 1706659200 s, plus 45296 s for 12:34:56, plus 789
		// ms.
		assertEquals(1706704496789L, AnyDate.parse("2024-01-31T12:34:56.789Z").toEpochMilli());
		// A +03:00 offset is three hours ahead of UTC, so 10800000 ms is subtracted from the UTC
		// reading.
		assertEquals(1706704496000L - 3 * 3600_000L, AnyDate.parse("2024-01-31T12:34:56+03:00").toEpochMilli());
	}

	@Test(expected = IllegalFormatException.class)
	public void impossibleDateFails() {
		// February 30 must be rejected rather than rolled over into March.
		AnyDate.parse("2024-02-30");
	}

	@Test
	public void compactIso8601RoundTrip() throws Exception {
		assertTrue(AnyDate.isCompactIso8601("20240131T123456"));
		// The compact form has no zone suffix, so a trailing Z is not compact ISO 8601.
		assertFalse(AnyDate.isCompactIso8601("20240131T123456Z"));
		DateTime t = new DateTime(local(2024, 1, 31, 12, 34, 56));
		String text = DateFormatters.Iso8601_Compact.get().format(t);
		assertEquals("20240131T123456", text);
		assertEquals(t.toEpochMilli(), DateFormatters.Iso8601_Compact.get().parse(text).getTime());
	}

	@Test
	public void textReadsBack() {
		DateTime t = new DateTime(local(2024, 1, 31, 12, 34, 56) + 789);
		// toString prints milliseconds and no zone, and AnyDate reads it back as local time.
		assertEquals("2024-01-31T12:34:56.789", t.toString());
		assertEquals(t.toEpochMilli(), AnyDate.parse(t.toString()).toEpochMilli());
	}

	@Test
	public void timeUnitsOfConfig() {
		assertEquals(TimeUnit.MINUTES, TimeTools.parseTimeUnit("min"));
		// An empty unit name means milliseconds.
		assertEquals(TimeUnit.MILLISECONDS, TimeTools.parseTimeUnit(""));
	}

	@Test
	public void dayHoursWrapMidnight() {
		// Hours 23 and 1 fall inside and 21 and 2 fall outside, so the range crosses midnight and
		// ends before 2.
		DayHours h = new DayHours(22, 4);
		assertTrue(h.isInRange(23));
		assertTrue(h.isInRange(1));
		assertFalse(h.isInRange(2));
		assertFalse(h.isInRange(21));
	}
}
