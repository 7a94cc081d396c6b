package com.e1c.lucene.query;

import org.apache.lucene.util.NumericUtils;

/**
 * Matches the DoublePoint values of a field between two inclusive bounds.
 */
public class DoubleRangeQuery extends TypedRangeQuery<Double> {

	protected DoubleRangeQuery(String field, Double lower, Double upper) {
		super(field, new Double[] { lower }, new Double[] { upper },
			encode(lower == null ? Double.NEGATIVE_INFINITY : lower),
			encode(upper == null ? Double.POSITIVE_INFINITY : upper));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by the next double, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static DoubleRangeQuery newRange(String field, Double lower, Double upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			if (lower == Double.POSITIVE_INFINITY) {
				return empty(field);
			}
			lower = Math.nextUp(lower);
		}
		if (upper != null && !includeUpper) {
			if (upper == Double.NEGATIVE_INFINITY) {
				return empty(field);
			}
			upper = Math.nextDown(upper);
		}
		return new DoubleRangeQuery(field, lower, upper);
	}

	protected static DoubleRangeQuery empty(String field) {
		return new DoubleRangeQuery(field, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
	}

	@Override
	public TypedRangeQuery<Double> withField(String field) {
		return new DoubleRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Double.toString(decode(value));
	}

	public static byte[] encode(double value) {
		byte[] bytes = new byte[Double.BYTES];
		NumericUtils.longToSortableBytes(NumericUtils.doubleToSortableLong(value), bytes, 0);
		return bytes;
	}

	public static double decode(byte[] bytes) {
		return NumericUtils.sortableLongToDouble(NumericUtils.sortableBytesToLong(bytes, 0));
	}
}
