package com.e1c.core.collection;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Changes a map without touching it: the first real change copies it into result, later ones go
 * to that copy. While nothing has changed, result is the original map itself. Putting the value
 * a key already holds is not a change.
 */
public class MapCopyOnWrite<K, V> implements Map<K, V> {

	public Map<K, V> result;
	protected boolean copied;

	public MapCopyOnWrite(Map<K, V> original) {
		this.result = Objects.requireNonNull(original);
	}

	public static <K, V> MapCopyOnWrite<K, V> of(Map<K, V> original) {
		return new MapCopyOnWrite<>(original);
	}

	protected Map<K, V> forWrite() {
		if (!copied) {
			result = new LinkedHashMap<>(result);
			copied = true;
		}
		return result;
	}

	@Override
	public V put(K key, V value) {
		V old = result.get(key);
		if (old == value && (old != null || result.containsKey(key)))
			return old;
		return forWrite().put(key, value);
	}

	@Override
	public V remove(Object key) {
		if (!result.containsKey(key))
			return null;
		return forWrite().remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}

	@Override
	public void clear() {
		if (result.isEmpty())
			return;
		result = new LinkedHashMap<>();
		copied = true;
	}

	@Override
	public int size() {
		return result.size();
	}

	@Override
	public boolean isEmpty() {
		return result.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return result.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return result.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return result.get(key);
	}

	/** Read-only views; change through the map methods. */
	@Override
	public Set<K> keySet() {
		return Collections.unmodifiableSet(result.keySet());
	}

	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(result.values());
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(result).entrySet();
	}

	@Override
	public boolean equals(Object o) {
		return result.equals(o);
	}

	@Override
	public int hashCode() {
		return result.hashCode();
	}

	@Override
	public String toString() {
		return result.toString();
	}
}
