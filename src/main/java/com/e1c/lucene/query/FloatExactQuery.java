package com.e1c.lucene.query;

import java.util.Objects;

/**
 * Matches the FloatPoint values of a field equal to one value.
 */
public class FloatExactQuery extends FloatRangeQuery {

	public FloatExactQuery(String field, Float value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<Float> withField(String field) {
		return new FloatExactQuery(field, typedLowerPoint[0]);
	}
}
