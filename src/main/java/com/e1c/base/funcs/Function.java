package com.e1c.base.funcs;

/**
 * A function that may throw.
 */
@FunctionalInterface
public interface Function<T, R> {
	R apply(T arg) throws Exception;
}
