package com.e1c.base;

/**
 * A mutable holder, e.g. for a value a lambda assigns.
 */
public class BoxedValue<T> {

	public T value;

	public BoxedValue(T value) {
		this.value = value;
	}

	public static <T> BoxedValue<T> of(T value) {
		return new BoxedValue<>(value);
	}
}
