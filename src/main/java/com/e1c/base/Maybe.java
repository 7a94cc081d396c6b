package com.e1c.base;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value computed from a source when first asked for. Computing may fail; toString never
 * throws, and shows the failure instead of the value.
 */
public class Maybe<T> {

	protected final Supplier<? extends T> compute;
	protected final Function<? super T, String> toText;
	protected boolean computed;
	protected T value;
	protected RuntimeException error;

	protected <S> Maybe(S source, Function<? super S, ? extends T> convert, Function<? super T, String> toText) {
		this.compute = () -> convert.apply(source);
		this.toText = toText;
	}

	public static <S, T> Maybe<T> of(S source, Function<? super S, ? extends T> convert, Function<? super T, String> toText) {
		return new Maybe<>(source, convert, toText);
	}

	/** The converted value; a failed conversion is thrown again on every call. */
	public synchronized T get() {
		if (!computed) {
			try {
				value = compute.get();
			} catch (RuntimeException e) {
				error = e;
			}
			computed = true;
		}
		if (error != null)
			throw error;
		return value;
	}

	@Override
	public String toString() {
		try {
			return toText.apply(get());
		} catch (RuntimeException e) {
			return "<" + e.getClass().getSimpleName() + ": " + e.getMessage() + ">";
		}
	}
}
