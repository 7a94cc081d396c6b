package com.e1c.core.net;

import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps routes to values. A route is a '/' separated path such as "search/fragments"; a last item
 * "*" makes it a prefix route that matches the path of its other items and every path below it,
 * so "*" alone matches every path. A path gets the value of its exact route, else of the longest
 * matching prefix route.
 */
@Threadsafe
public class RouteMap<T> {

	public static final String AnyItems = "*";

	protected final Map<String, T> exactRoutes = new ConcurrentHashMap<>();
	protected final Map<String, T> prefixRoutes = new ConcurrentHashMap<>();

	/**
	 * Replaces the value of an equal route.
	 */
	public void put(String route, T value) {
		List<String> items = Str.split(route, '/');
		if (!items.isEmpty() && AnyItems.equals(items.get(items.size() - 1))) {
			prefixRoutes.put(join(items, items.size() - 1), value);
		} else {
			exactRoutes.put(join(items, items.size()), value);
		}
	}

	@ReturnNull
	public T get(IReadList<String> path) {
		return find(LineList.copy(path));
	}

	/**
	 * path is a '/' separated path; empty items are left out.
	 */
	@ReturnNull
	public T get(String path) {
		return find(Str.split(path, '/'));
	}

	protected T find(List<String> items) {
		T value = exactRoutes.get(join(items, items.size()));
		if (value != null) {
			return value;
		}
		for (int count = items.size(); count >= 0; count--) {
			value = prefixRoutes.get(join(items, count));
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	protected static String join(List<String> items, int count) {
		return String.join("/", items.subList(0, count));
	}
}
