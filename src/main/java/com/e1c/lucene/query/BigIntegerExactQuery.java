/*
 * Builds a one-value BigInteger point query, validating the value before the range superclass
 * encodes it as both bounds.
 */
package com.e1c.lucene.query;

import java.math.BigInteger;
import java.util.Objects;

import org.apache.lucene.document.BigIntegerPoint;

/**
 * Matches the {@link BigIntegerPoint} values of a field equal to one value.
 */
public class BigIntegerExactQuery extends BigIntegerRangeQuery {

	public BigIntegerExactQuery(String field, BigInteger value) {
		super(field, checkRange(value), value);
	}

	@Override
	public TypedRangeQuery<BigInteger> withField(String field) {
		// The checked lower bound equals the upper one, so it alone rebuilds the query.
		return new BigIntegerExactQuery(field, typedLowerPoint[0]);
	}

	/**
	 * A value outside MIN_VALUE..MAX_VALUE throws instead of being cut to the range, so an exact
	 * query never matches a neighbouring value.
	 */
	protected static BigInteger checkRange(BigInteger value) {
		Objects.requireNonNull(value);
		if (value.compareTo(BigIntegerPoint.MIN_VALUE) < 0 || value.compareTo(BigIntegerPoint.MAX_VALUE) > 0) {
			throw new IllegalArgumentException("Value " + value + " is out of the 128-bit point range");
		}
		return value;
	}
}
