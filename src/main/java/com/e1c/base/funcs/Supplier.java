package com.e1c.base.funcs;

/**
 * A value source that may throw.
 */
@FunctionalInterface
public interface Supplier<T> {
	T get() throws Exception;
}
