package com.e1c.lucene.query;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Matches the BigDecimalPoint values of a field equal to one value; values of a different scale
 * (1.5 and 1.50) are equal.
 */
public class BigDecimalExactQuery extends BigDecimalRangeQuery {

	public BigDecimalExactQuery(String field, BigDecimal value) {
		super(field, Objects.requireNonNull(value), value);
	}

	@Override
	public TypedRangeQuery<BigDecimal> withField(String field) {
		return new BigDecimalExactQuery(field, typedLowerPoint[0]);
	}
}
