package com.e1c.lucene.query;

import java.time.Instant;
import java.util.Date;

import org.apache.lucene.document.LongPoint;

/**
 * Matches dates between two inclusive bounds in a field indexed as a {@link LongPoint} of epoch
 * milliseconds.
 */
public class DateRangeQuery extends TypedRangeQuery<Date> {

	protected DateRangeQuery(String field, Date lower, Date upper) {
		super(field, new Date[] { lower }, new Date[] { upper },
			LongRangeQuery.encode(lower == null ? Long.MIN_VALUE : lower.getTime()),
			LongRangeQuery.encode(upper == null ? Long.MAX_VALUE : upper.getTime()));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by a millisecond, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static DateRangeQuery newRange(String field, Date lower, Date upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			long ms = lower.getTime();
			if (ms == Long.MAX_VALUE) {
				return empty(field);
			}
			lower = new Date(ms + 1);
		}
		if (upper != null && !includeUpper) {
			long ms = upper.getTime();
			if (ms == Long.MIN_VALUE) {
				return empty(field);
			}
			upper = new Date(ms - 1);
		}
		return new DateRangeQuery(field, lower, upper);
	}

	protected static DateRangeQuery empty(String field) {
		return new DateRangeQuery(field, new Date(Long.MAX_VALUE), new Date(Long.MIN_VALUE));
	}

	@Override
	public TypedRangeQuery<Date> withField(String field) {
		return new DateRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Instant.ofEpochMilli(LongRangeQuery.decode(value)).toString();
	}
}
