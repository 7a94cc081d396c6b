package com.e1c.base;

/**
 * A reference to a shared object; closing it releases this use of the object.
 */
public interface ISharedRef<T> extends AutoCloseable {

	T get();

	@Override
	void close();
}
