package com.e1c.base.funcs;

/**
 * An action with one argument that may throw.
 */
@FunctionalInterface
public interface Act1<T> {
	void accept(T arg) throws Exception;
}
