package com.e1c.base;

import com.e1c.meta.Immutable;
import com.e1c.meta.ReturnNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Names of flags, for reading them from text. The names are filled once by the constructor's
 * init function.
 */
@Immutable
public class FlagsMap<T extends Flags<T>> {

	protected final T none;
	protected final Map<String, T> names;

	public FlagsMap(T none, Consumer<Map<String, T>> init) {
		this.none = none;
		Map<String, T> m = new HashMap<>();
		init.accept(m);
		this.names = Collections.unmodifiableMap(m);
	}

	/** The empty flags. */
	public T getNone() {
		return none;
	}

	/** The flag with this name exactly, or null. */
	@ReturnNull
	public T get(String name) {
		return names.get(name);
	}
}
