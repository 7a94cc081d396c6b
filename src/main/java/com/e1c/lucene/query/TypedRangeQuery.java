package com.e1c.lucene.query;

import java.util.Arrays;

import org.apache.lucene.search.PointRangeQuery;

/**
 * A one-dimensional point range that keeps its bounds as values of the range type as well as
 * packed bytes, so it can be moved to another field or converted to another value type.
 * <p>
 * The typed bounds are inclusive; a null typed bound is an open end.
 */
public abstract class TypedRangeQuery<T> extends PointRangeQuery {

	protected final Class<T> rangeType;
	protected final T[] typedLowerPoint;
	protected final T[] typedUpperPoint;

	protected TypedRangeQuery(String field, Class<T> rangeType, T[] typedLowerPoint, T[] typedUpperPoint,
		byte[] lowerPoint, byte[] upperPoint) {
		super(field, lowerPoint, upperPoint, typedLowerPoint.length);
		this.rangeType = rangeType;
		this.typedLowerPoint = typedLowerPoint;
		this.typedUpperPoint = typedUpperPoint;
	}

	public Class<?> getRangeType() {
		return rangeType;
	}

	public T[] getTypedLowerPoint() {
		return Arrays.copyOf(typedLowerPoint, typedLowerPoint.length);
	}

	public T[] getTypedUpperPoint() {
		return Arrays.copyOf(typedUpperPoint, typedUpperPoint.length);
	}

	/**
	 * The same query, with the same bounds, on another field.
	 */
	public abstract TypedRangeQuery<T> withField(String field);
}
