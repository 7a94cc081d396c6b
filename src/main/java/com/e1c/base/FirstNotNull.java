package com.e1c.base;

import com.e1c.meta.PassNull;

import java.util.function.Supplier;

/**
 * Picks the first value that is not null.
 */
public final class FirstNotNull {

	private FirstNotNull() {
	}

	/**
	 * The supplier is called only when value is null; its answer is returned as it is.
	 */
	@PassNull
	public static <T> T of(T value, Supplier<? extends T> other) {
		return value != null ? value : other.get();
	}
}
