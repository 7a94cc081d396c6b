package com.e1c.core;

import com.e1c.meta.Threadsafe;

import java.util.function.Supplier;

/**
 * Creates its value once, on the first get. Closing closes the value if it was created and can be
 * closed; a value that was never created stays uncreated.
 */
@Threadsafe
public class Lazy<T> implements Supplier<T>, AutoCloseable {

	protected Supplier<? extends T> factory;
	protected volatile boolean created;
	protected T value;
	protected boolean closed;

	public Lazy(Supplier<? extends T> factory) {
		this.factory = factory;
	}

	/** A holder of a value that already exists. */
	public Lazy(T value) {
		this.value = value;
		this.created = true;
	}

	public static <T> Lazy<T> of(Supplier<? extends T> factory) {
		return new Lazy<T>(factory);
	}

	public static <T> Lazy<T> of(T value) {
		return new Lazy<T>(value);
	}

	/**
	 * When the factory throws, nothing is kept and the next get calls it again.
	 */
	@Override
	public T get() {
		if (!created) {
			synchronized (this) {
				if (!created) {
					value = factory.get();
					factory = null;
					created = true;
				}
			}
		}
		return value;
	}

	/** Closes the value once, if it was created. */
	@Override
	public void close() {
		T toClose;
		synchronized (this) {
			if (!created || closed)
				return;
			closed = true;
			toClose = value;
		}
		MayClose.closeOne(toClose);
	}
}
