package com.e1c.lucene.query;

import org.apache.lucene.util.NumericUtils;

/**
 * Matches the LongPoint values of a field between two inclusive bounds.
 */
public class LongRangeQuery extends TypedRangeQuery<Long> {

	protected LongRangeQuery(String field, Long lower, Long upper) {
		super(field, new Long[] { lower }, new Long[] { upper },
			encode(lower == null ? Long.MIN_VALUE : lower),
			encode(upper == null ? Long.MAX_VALUE : upper));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by one, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static LongRangeQuery newRange(String field, Long lower, Long upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			if (lower == Long.MAX_VALUE) {
				return empty(field);
			}
			lower = lower + 1;
		}
		if (upper != null && !includeUpper) {
			if (upper == Long.MIN_VALUE) {
				return empty(field);
			}
			upper = upper - 1;
		}
		return new LongRangeQuery(field, lower, upper);
	}

	protected static LongRangeQuery empty(String field) {
		return new LongRangeQuery(field, Long.MAX_VALUE, Long.MIN_VALUE);
	}

	@Override
	public TypedRangeQuery<Long> withField(String field) {
		return new LongRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Long.toString(decode(value));
	}

	public static byte[] encode(long value) {
		byte[] bytes = new byte[Long.BYTES];
		NumericUtils.longToSortableBytes(value, bytes, 0);
		return bytes;
	}

	public static long decode(byte[] bytes) {
		return NumericUtils.sortableBytesToLong(bytes, 0);
	}
}
