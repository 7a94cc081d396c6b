package com.e1c.core;

import com.e1c.base.ISharedRef;

/**
 * A reference to an object that needs no release of its own, e.g. a searcher over a shared
 * reader. Closing ends this use: get fails afterwards.
 */
public class SharedRef<T> implements ISharedRef<T> {

	protected final T value;
	protected volatile boolean closed;

	public SharedRef(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		if (closed)
			throw new IllegalStateException("The shared reference is closed");
		return value;
	}

	@Override
	public void close() {
		closed = true;
	}
}
