package com.e1c.lucene.query;

import java.util.Objects;

/**
 * Matches the LongPoint values of a field equal to one value.
 */
public class LongExactQuery extends LongRangeQuery {

	public LongExactQuery(String field, Long value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<Long> withField(String field) {
		return new LongExactQuery(field, typedLowerPoint[0]);
	}
}
