package com.e1c.lucene.query;

import java.util.Objects;

/**
 * Matches the IntPoint values of a field equal to one value.
 */
public class IntExactQuery extends IntRangeQuery {

	public IntExactQuery(String field, Integer value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<Integer> withField(String field) {
		return new IntExactQuery(field, typedLowerPoint[0]);
	}
}
