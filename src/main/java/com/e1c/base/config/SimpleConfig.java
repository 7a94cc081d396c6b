package com.e1c.base.config;

/**
 * Base of plain config classes with public fields. clone gives a shallow copy; subclasses copy
 * their mutable fields themselves.
 */
public abstract class SimpleConfig<T extends SimpleConfig<T>> implements Cloneable {

	@Override
	@SuppressWarnings("unchecked")
	public T clone() {
		try {
			return (T)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
