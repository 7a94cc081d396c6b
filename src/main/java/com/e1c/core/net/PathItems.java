package com.e1c.core.net;

import com.e1c.base.collection.IReadList;
import com.e1c.meta.Immutable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The path items of a URI. subList clamps its indices to the items there are, because the server's
 * request code asks for context paths that may run past the end (BaseHttpRequest.localContextPath):
 * subList(1, 5) of [sm-searcher, search, src(db1)] is [search, src(db1)]. Equal to any IReadList
 * with equal items.
 */
@Immutable
public class PathItems implements IReadList<String> {

	protected final List<String> items;

	public PathItems(List<String> items) {
		this.items = Collections.unmodifiableList(items);
	}

	@Override
	public String get(int index) {
		return items.get(index);
	}

	@Override
	public int knownSize() {
		return items.size();
	}

	/**
	 * Empty when fromIndex is past the end or toIndex is not above it.
	 */
	@Override
	public IReadList<String> subList(int fromIndex, int toIndex) {
		int from = Math.min(Math.max(0, fromIndex), items.size());
		int to = Math.min(items.size(), Math.max(from, toIndex));
		return new PathItems(items.subList(from, to));
	}

	@Override
	public Iterator<String> iterator() {
		return items.iterator();
	}

	@Override
	public Enumeration<String> getEnumeration() {
		return Collections.enumeration(items);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IReadList)) {
			return false;
		}
		IReadList<?> other = (IReadList<?>)obj;
		if (other.knownSize() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).equals(other.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public String toString() {
		return String.join("/", items);
	}
}
