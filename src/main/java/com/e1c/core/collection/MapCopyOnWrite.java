package com.e1c.core.collection;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Changes a map without touching it: the first real change copies it into result, later ones go
 * to that copy. While nothing has changed, result is the original map itself. Putting the value
 * a key already holds is not a change.
 */
public class MapCopyOnWrite<K, V> extends AbstractMap<K, V> {

	public Map<K, V> result;
	protected boolean copied;

	public MapCopyOnWrite(Map<K, V> original) {
		this.result = original;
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
	public void clear() {
		if (result.isEmpty())
			return;
		result = new LinkedHashMap<>();
		copied = true;
	}

	@Override
	public boolean containsKey(Object key) {
		return result.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return result.get(key);
	}

	/** A read-only view; change through the map methods. */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(result).entrySet();
	}
}
