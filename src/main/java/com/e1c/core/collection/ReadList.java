/*
 * Wraps a list in an unmodifiable view and answers the read-list calls from it. Sublists,
 * iterators and enumerations all come from that view, so no call here can change the items.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IReadList;
import com.e1c.meta.Immutable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of a list.
 */
@Immutable
public class ReadList<T> implements IReadList<T> {

	/**
	 * One instance serves every element type since it holds no items.
	 */
	private static final ReadList<?> EMPTY = new ReadList<>(Collections.emptyList());

	protected final List<T> list;

	public ReadList(List<? extends T> list) {
		// Collections.unmodifiableList is a view, so later changes made through the caller's own
		// reference still show here.
		this.list = Collections.unmodifiableList(list);
	}

	@SuppressWarnings("unchecked")
	public static <T> ReadList<T> empty() {
		return (ReadList<T>) EMPTY;
	}

	public static <T> ReadList<T> of(List<? extends T> list) {
		return new ReadList<>(list);
	}

	@SafeVarargs
	public static <T> ReadList<T> of(T... items) {
		// Arrays.asList keeps the given array as its storage without copying.
		return new ReadList<>(Arrays.asList(items));
	}

	@Override
	public T get(int index) {
		return list.get(index);
	}

	@Override
	public IReadList<T> subList(int fromIndex, int toIndex) {
		// A view of the range, wrapped again so it stays read-only.
		return new ReadList<>(list.subList(fromIndex, toIndex));
	}

	@Override
	public int knownSize() {
		return list.size();
	}

	@Override
	public Iterator<T> iterator() {
		return list.iterator();
	}

	@Override
	public Enumeration<T> getEnumeration() {
		return Collections.enumeration(list);
	}

	@Override
	public String toString() {
		return list.toString();
	}
}
