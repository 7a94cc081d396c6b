package com.e1c.lucene.query;

import org.apache.lucene.util.NumericUtils;

/**
 * Matches the FloatPoint values of a field between two inclusive bounds.
 */
public class FloatRangeQuery extends TypedRangeQuery<Float> {

	protected FloatRangeQuery(String field, Float lower, Float upper) {
		super(field, new Float[] { lower }, new Float[] { upper },
			encode(lower == null ? Float.NEGATIVE_INFINITY : lower),
			encode(upper == null ? Float.POSITIVE_INFINITY : upper));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by the next float, so the
	 * typed bounds of the query are inclusive; a range left empty matches nothing.
	 */
	public static FloatRangeQuery newRange(String field, Float lower, Float upper, boolean includeLower,
		boolean includeUpper) {
		if (lower != null && !includeLower) {
			if (lower == Float.POSITIVE_INFINITY) {
				return empty(field);
			}
			lower = Math.nextUp(lower);
		}
		if (upper != null && !includeUpper) {
			if (upper == Float.NEGATIVE_INFINITY) {
				return empty(field);
			}
			upper = Math.nextDown(upper);
		}
		return new FloatRangeQuery(field, lower, upper);
	}

	protected static FloatRangeQuery empty(String field) {
		return new FloatRangeQuery(field, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY);
	}

	@Override
	public TypedRangeQuery<Float> withField(String field) {
		return new FloatRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return Float.toString(decode(value));
	}

	public static byte[] encode(float value) {
		byte[] bytes = new byte[Float.BYTES];
		NumericUtils.intToSortableBytes(NumericUtils.floatToSortableInt(value), bytes, 0);
		return bytes;
	}

	public static float decode(byte[] bytes) {
		return NumericUtils.sortableIntToFloat(NumericUtils.sortableBytesToInt(bytes, 0));
	}
}
