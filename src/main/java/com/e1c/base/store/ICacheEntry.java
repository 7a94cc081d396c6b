/*
 * A cached value paired with the key it is stored under.
 */
package com.e1c.base.store;

public interface ICacheEntry<K, V> {
	K getKey();

	V getValue();
}
