package com.e1c.lucene.query;

import java.util.Objects;

/**
 * Matches the DoublePoint values of a field equal to one value.
 */
public class DoubleExactQuery extends DoubleRangeQuery {

	public DoubleExactQuery(String field, Double value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<Double> withField(String field) {
		return new DoubleExactQuery(field, typedLowerPoint[0]);
	}
}
