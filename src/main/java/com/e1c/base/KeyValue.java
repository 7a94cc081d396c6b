/*
 * Holds a fixed key and a changeable value; equals and hashCode follow the Map.Entry rules, so it
 * mixes with entries of standard maps.
 */
package com.e1c.base;

import java.util.Map;
import java.util.Objects;

/**
 * A key-value pair; the value can be changed in place. Equal to any Map.Entry with equal key and
 * value.
 */
public class KeyValue<K, V> implements IKeyValue<K, V> {

	public final K key;
	public V value;

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> KeyValue<K, V> of(K key, V value) {
		return new KeyValue<>(key, value);
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		// Returns the replaced value, as Map.Entry.setValue does.
		V old = this.value;
		this.value = value;
		return old;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Map.Entry))
			return false;
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
	}

	/**
	 * XOR of the key and value hashes, with null counting as 0; changing value changes the hash,
	 * which matters while the entry sits in a hash set.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(key) ^ Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
