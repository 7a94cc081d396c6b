package com.e1c.lucene.query;

import java.util.Date;
import java.util.Objects;

/**
 * Matches the dates of a field equal to one value, to the millisecond.
 */
public class DateExactQuery extends DateRangeQuery {

	public DateExactQuery(String field, Date value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<Date> withField(String field) {
		return new DateExactQuery(field, typedLowerPoint[0]);
	}
}
