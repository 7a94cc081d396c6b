package com.e1c.core;

import com.e1c.base.ISharedRef;

/**
 * A reference to an object that needs no release of its own, e.g. a searcher over a shared
 * reader; closing it releases nothing.
 */
public class SharedRef<T> implements ISharedRef<T> {

	protected final T value;

	public SharedRef(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public void close() {
	}
}
