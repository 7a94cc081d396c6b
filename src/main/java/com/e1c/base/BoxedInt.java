package com.e1c.base;

/**
 * A mutable int holder, e.g. for a counter a lambda changes.
 */
public class BoxedInt {

	public int value;

	public BoxedInt(int value) {
		this.value = value;
	}

	public static BoxedInt of(int value) {
		return new BoxedInt(value);
	}
}
