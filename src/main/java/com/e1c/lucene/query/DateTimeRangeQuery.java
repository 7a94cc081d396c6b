package com.e1c.lucene.query;

import com.e1c.base.time.IDateTime;
import com.e1c.core.time.DateTime;

import java.time.Instant;

import org.apache.lucene.document.LongPoint;

/**
 * Matches date-times between two inclusive bounds in a field indexed as a {@link LongPoint} of epoch
 * milliseconds.
 */
public class DateTimeRangeQuery extends TypedRangeQuery<IDateTime> {

	protected DateTimeRangeQuery(String field, IDateTime lower, IDateTime upper) {
		super(field, new IDateTime[] { lower }, new IDateTime[] { upper },
			LongRangeQuery.encode(lower == null ? Long.MIN_VALUE : lower.toEpochMilli()),
			LongRangeQuery.encode(upper == null ? Long.MAX_VALUE : upper.toEpochMilli()));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by a millisecond, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static DateTimeRangeQuery newRange(String field, IDateTime lower, IDateTime upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			long ms = lower.toEpochMilli();
			if (ms == Long.MAX_VALUE) {
				return empty(field);
			}
			lower = new DateTime(ms + 1);
		}
		if (upper != null && !includeUpper) {
			long ms = upper.toEpochMilli();
			if (ms == Long.MIN_VALUE) {
				return empty(field);
			}
			upper = new DateTime(ms - 1);
		}
		return new DateTimeRangeQuery(field, lower, upper);
	}

	protected static DateTimeRangeQuery empty(String field) {
		return new DateTimeRangeQuery(field, new DateTime(Long.MAX_VALUE), new DateTime(Long.MIN_VALUE));
	}

	@Override
	public TypedRangeQuery<IDateTime> withField(String field) {
		return new DateTimeRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Instant.ofEpochMilli(LongRangeQuery.decode(value)).toString();
	}
}
