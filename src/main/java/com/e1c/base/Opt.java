package com.e1c.base;

import com.e1c.meta.Immutable;

/**
 * An optional value: none or one value.
 */
@Immutable
public final class Opt<T> {

	private static final Opt<?> NONE = new Opt<>(null, false);

	private final T value;
	private final boolean present;

	private Opt(T value, boolean present) {
		this.value = value;
		this.present = present;
	}

	@SuppressWarnings("unchecked")
	public static <T> Opt<T> none() {
		return (Opt<T>) NONE;
	}

	public static <T> Opt<T> value(T value) {
		return new Opt<>(value, true);
	}

	/** The value when there is one, otherwise def. */
	public T firstOrDefault(T def) {
		return present ? value : def;
	}
}
