package com.e1c.lucene.query;

import org.apache.lucene.util.NumericUtils;

/**
 * Matches the IntPoint values of a field between two inclusive bounds.
 */
public class IntRangeQuery extends TypedRangeQuery<Integer> {

	protected IntRangeQuery(String field, Integer lower, Integer upper) {
		super(field, new Integer[] { lower }, new Integer[] { upper },
			encode(lower == null ? Integer.MIN_VALUE : lower),
			encode(upper == null ? Integer.MAX_VALUE : upper));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by one, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static IntRangeQuery newRange(String field, Integer lower, Integer upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			if (lower == Integer.MAX_VALUE) {
				return empty(field);
			}
			lower = lower + 1;
		}
		if (upper != null && !includeUpper) {
			if (upper == Integer.MIN_VALUE) {
				return empty(field);
			}
			upper = upper - 1;
		}
		return new IntRangeQuery(field, lower, upper);
	}

	protected static IntRangeQuery empty(String field) {
		return new IntRangeQuery(field, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	@Override
	public TypedRangeQuery<Integer> withField(String field) {
		return new IntRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Integer.toString(decode(value));
	}

	public static byte[] encode(int value) {
		byte[] bytes = new byte[Integer.BYTES];
		NumericUtils.intToSortableBytes(value, bytes, 0);
		return bytes;
	}

	public static int decode(byte[] bytes) {
		return NumericUtils.sortableBytesToInt(bytes, 0);
	}
}
