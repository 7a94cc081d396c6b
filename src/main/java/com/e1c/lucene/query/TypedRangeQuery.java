package com.e1c.lucene.query;

import org.apache.lucene.search.PointRangeQuery;

/**
 * A one-dimensional point range that keeps its bounds as values of the range type as well as
 * packed bytes, so it can be moved to another field or converted to another value type.
 * <p>
 * The typed bounds are inclusive; a null typed bound is an open end.
 */
public abstract class TypedRangeQuery<T> extends PointRangeQuery {

	protected final T[] typedLowerPoint;
	protected final T[] typedUpperPoint;

	/**
	 * The element type of the typed bound arrays is the range type.
	 */
	protected TypedRangeQuery(String field, T[] typedLowerPoint, T[] typedUpperPoint, byte[] lowerPoint,
		byte[] upperPoint) {
		super(field, lowerPoint, upperPoint, typedLowerPoint.length);
		this.typedLowerPoint = typedLowerPoint;
		this.typedUpperPoint = typedUpperPoint;
	}

	public Class<?> getRangeType() {
		return typedLowerPoint.getClass().getComponentType();
	}

	public T[] getTypedLowerPoint() {
		return typedLowerPoint;
	}

	public T[] getTypedUpperPoint() {
		return typedUpperPoint;
	}

	/**
	 * The same query, with the same bounds, on another field.
	 */
	public abstract TypedRangeQuery<T> withField(String field);
}
