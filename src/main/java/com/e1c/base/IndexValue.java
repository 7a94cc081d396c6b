/*
 * Pairs a position with a value in public final fields; getValue returns the value to callers that
 * see it only as IIndexValue.
 */
package com.e1c.base;

import com.e1c.meta.Immutable;

/**
 * An immutable value with its position.
 */
@Immutable
public final class IndexValue<T> implements IIndexValue<T> {

	public final int index;
	public final T value;

	public IndexValue(int index, T value) {
		this.index = index;
		this.value = value;
	}

	public static <T> IndexValue<T> of(int index, T value) {
		return new IndexValue<>(index, value);
	}

	@Override
	public T getValue() {
		return value;
	}
}
