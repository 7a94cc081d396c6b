package com.e1c.base.collection;

import java.util.Enumeration;

/**
 * An enumeration that holds resources until closed.
 */
public interface CloseableEnumeration<T> extends Enumeration<T>, AutoCloseable {

	@Override
	void close();
}
