package com.e1c.base.collection;

import java.util.Enumeration;

/**
 * A source that gives a fresh enumeration of its items on every call.
 */
@FunctionalInterface
public interface Enumerable<T> {

	Enumeration<T> getEnumeration();
}
