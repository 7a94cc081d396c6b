package com.e1c.base;

/**
 * A value with its position in some sequence.
 */
public interface IIndexValue<T> {

	T getValue();
}
