package com.e1c.core.collection;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.collection.IReadMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that is usually left empty: nothing is allocated until the first put. Keeps the order of
 * puts.
 */
public class MapSeldomPut<K, V> {

	protected Map<K, V> map;

	public V put(K key, V value) {
		if (map == null)
			map = new LinkedHashMap<>();
		return map.put(key, value);
	}

	/** The entries put so far; an empty unchangeable map when there are none. */
	public Map<K, V> getMap() {
		return map != null ? map : Collections.emptyMap();
	}

	/** A read view of the entries. */
	public IReadMap<K, V> getReadMap() {
		Map<K, V> m = getMap();
		return new IReadMap<K, V>() {
			@Override
			public V get(Object key) {
				return m.get(key);
			}

			@Override
			public int knownSize() {
				return m.size();
			}

			@Override
			public Iterator<IKeyValue<K, V>> iterator() {
				Iterator<Map.Entry<K, V>> it = m.entrySet().iterator();
				return new Iterator<IKeyValue<K, V>>() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public IKeyValue<K, V> next() {
						Map.Entry<K, V> e = it.next();
						return KeyValue.of(e.getKey(), e.getValue());
					}
				};
			}
		};
	}
}
