package com.e1c.lucene.query;

import com.e1c.base.time.IDateTime;

import java.util.Objects;

/**
 * Matches the date-times of a field equal to one value, to the millisecond.
 */
public class DateTimeExactQuery extends DateTimeRangeQuery {

	public DateTimeExactQuery(String field, IDateTime value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<IDateTime> withField(String field) {
		return new DateTimeExactQuery(field, typedLowerPoint[0]);
	}
}
