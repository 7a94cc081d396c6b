package com.e1c.base.ioc;

import com.e1c.base.exception.ErrorWrap;

/**
 * Base of the dependency tables: public fields, mostly suppliers, filled by a factory.
 * clone copies the fields (a shallow copy), so a copy can replace some suppliers without
 * touching the original.
 */
public abstract class SimpleDependencies<T extends SimpleDependencies<T>> implements Cloneable, AutoCloseable {

	@SuppressWarnings("unchecked")
	@Override
	public T clone() {
		try {
			return (T) super.clone();
		} catch (CloneNotSupportedException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	/**
	 * Releases the dependencies this table owns.
	 */
	@Override
	public abstract void close();
}
