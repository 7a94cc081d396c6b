package com.e1c.lucene.query;

import java.math.BigInteger;

import org.apache.lucene.document.BigIntegerPoint;

/**
 * Matches the {@link BigIntegerPoint} values of a field between two inclusive bounds. Bounds
 * beyond the 128-bit range of the points are cut to it.
 */
public class BigIntegerRangeQuery extends TypedRangeQuery<BigInteger> {

	protected BigIntegerRangeQuery(String field, BigInteger lower, BigInteger upper) {
		super(field, new BigInteger[] { lower }, new BigInteger[] { upper },
			encode(lower == null || lower.compareTo(BigIntegerPoint.MIN_VALUE) < 0 ? BigIntegerPoint.MIN_VALUE : lower),
			encode(upper == null || upper.compareTo(BigIntegerPoint.MAX_VALUE) > 0 ? BigIntegerPoint.MAX_VALUE : upper));
	}

	/**
	 * A null bound is an open end. An exclusive bound is moved inwards by one, so the typed bounds
	 * of the query are inclusive; a range left empty matches nothing.
	 */
	public static BigIntegerRangeQuery newRange(String field, BigInteger lower, BigInteger upper,
		boolean includeLower, boolean includeUpper) {
		if (lower != null && !includeLower) {
			lower = lower.add(BigInteger.ONE);
		}
		if (upper != null && !includeUpper) {
			upper = upper.subtract(BigInteger.ONE);
		}
		if ((lower != null && lower.compareTo(BigIntegerPoint.MAX_VALUE) > 0)
			|| (upper != null && upper.compareTo(BigIntegerPoint.MIN_VALUE) < 0)) {
			return new BigIntegerRangeQuery(field, BigIntegerPoint.MAX_VALUE, BigIntegerPoint.MIN_VALUE);
		}
		return new BigIntegerRangeQuery(field, lower, upper);
	}

	@Override
	public TypedRangeQuery<BigInteger> withField(String field) {
		return new BigIntegerRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0]);
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		return BigIntegerPoint.decodeDimension(value, 0).toString();
	}

	public static byte[] encode(BigInteger value) {
		byte[] bytes = new byte[BigIntegerPoint.BYTES];
		BigIntegerPoint.encodeDimension(value, bytes, 0);
		return bytes;
	}
}
