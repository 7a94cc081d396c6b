package com.e1c.core.collection;

import com.e1c.base.KeyValue;
import com.e1c.meta.OnlyUnits;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Helpers for maps.
 */
@OnlyUnits
public final class MapTools {

	private MapTools() {
	}

	/**
	 * The entries of right that left lacks or holds with a value that is not equal by equal.
	 * Example: left {a=1, b=2}, right {b=3, c=4} gives {b=3, c=4}.
	 */
	public static <K, V> Map<K, V> diffRight(Map<K, ? extends V> left, Map<K, ? extends V> right, BiPredicate<? super V, ? super V> equal) {
		Map<K, V> diff = new LinkedHashMap<>();
		for (Map.Entry<K, ? extends V> e : right.entrySet()) {
			K key = e.getKey();
			V value = e.getValue();
			if (!left.containsKey(key) || !equal.test(left.get(key), value))
				diff.put(key, value);
		}
		return diff;
	}

	/**
	 * Takes every entry out of the map and returns them. With a concurrent map an entry is
	 * returned only by the call that removed it.
	 */
	public static <K, V> LineList<Map.Entry<K, V>> removeAll(Map<K, V> map) {
		LineList<Map.Entry<K, V>> found = new LineList<>(map.size());
		for (Map.Entry<K, V> e : map.entrySet())
			found.add(KeyValue.of(e.getKey(), e.getValue()));
		found.filter(e -> map.remove(e.getKey(), e.getValue()));
		return found;
	}
}
