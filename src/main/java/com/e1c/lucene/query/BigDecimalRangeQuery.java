package com.e1c.lucene.query;

import com.e1c.lucene.document.BigDecimalPoint;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.lucene.util.BytesRef;

/**
 * Matches the {@link BigDecimalPoint} values of a field between two bounds.
 * <p>
 * An exclusive bound is applied to the packed bytes only (the next or previous point), so the
 * typed bounds stay the values given.
 */
public class BigDecimalRangeQuery extends TypedRangeQuery<BigDecimal> {

	protected BigDecimalRangeQuery(String field, BigDecimal lower, BigDecimal upper) {
		this(field, lower, upper, encode(lower, (byte)0), encode(upper, (byte)0xFF));
	}

	protected BigDecimalRangeQuery(String field, BigDecimal lower, BigDecimal upper, byte[] lowerPoint,
		byte[] upperPoint) {
		super(field, new BigDecimal[] { lower }, new BigDecimal[] { upper }, lowerPoint, upperPoint);
	}

	/**
	 * A null bound is an open end; a range left empty matches nothing.
	 */
	public static BigDecimalRangeQuery newRange(String field, BigDecimal lower, BigDecimal upper,
		boolean includeLower, boolean includeUpper) {
		byte[] lowerPoint = encode(lower, (byte)0);
		byte[] upperPoint = encode(upper, (byte)0xFF);
		boolean empty = false;
		if (lower != null && !includeLower) {
			empty = !SortableBytes.increment(lowerPoint);
		}
		if (upper != null && !includeUpper) {
			empty |= !SortableBytes.decrement(upperPoint);
		}
		if (empty) {
			Arrays.fill(lowerPoint, (byte)0xFF);
			Arrays.fill(upperPoint, (byte)0);
		}
		return new BigDecimalRangeQuery(field, lower, upper, lowerPoint, upperPoint);
	}

	@Override
	public TypedRangeQuery<BigDecimal> withField(String field) {
		return new BigDecimalRangeQuery(field, typedLowerPoint[0], typedUpperPoint[0], getLowerPoint(),
			getUpperPoint());
	}

	@Override
	protected String toString(int dimension, byte[] value) {
		try {
			return BigDecimalPoint.toBigDecimal(new BytesRef(value)).toPlainString();
		} catch (RuntimeException ex) {
			// open ends and moved exclusive bounds are not always whole values
			return new BytesRef(value).toString();
		}
	}

	/**
	 * The point of the value, or a point of open bytes for a null value.
	 */
	public static byte[] encode(BigDecimal value, byte open) {
		byte[] bytes = new byte[BigDecimalPoint.BYTES];
		if (value == null) {
			Arrays.fill(bytes, open);
		} else {
			BigDecimalPoint.encodeDimension(value, bytes, 0);
		}
		return bytes;
	}
}
