package com.e1c.base;

/**
 * A mutable long holder, e.g. for a value a lambda changes.
 */
public class BoxedLong {

	public long value;

	public BoxedLong(long value) {
		this.value = value;
	}

	public static BoxedLong of(long value) {
		return new BoxedLong(value);
	}
}
