/*
 * An ArrayList that also serves as the library's line and read lists. knownSize is simply the
 * current size, subList returns a SubList view that writes through to this list, and takeWhile
 * copies the leading run of matching items into a new list. The static helpers build lists sized
 * ahead from collections, known-size iterables or enumerations.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

/**
 * An array list with the read-list views.
 */
public class LineList<T> extends ArrayList<T> implements ILineList<T> {

	private static final long serialVersionUID = 1L;

	public LineList() {
	}

	public LineList(int capacity) {
		super(capacity);
	}

	public LineList(Collection<? extends T> items) {
		super(items);
	}

	@SafeVarargs
	public static <T> LineList<T> of(T... items) {
		return new LineList<>(Arrays.asList(items));
	}

	/**
	 * A Collection is copied by the bulk constructor; otherwise a known size only presizes the
	 * list before the loop fills it.
	 */
	public static <T> LineList<T> copy(Iterable<? extends T> items) {
		if (items instanceof Collection)
			return new LineList<>((Collection<? extends T>) items);
		LineList<T> list = items instanceof IKnownSize ? new LineList<>(((IKnownSize) items).knownSize()) : new LineList<>();
		for (T item : items)
			list.add(item);
		return list;
	}

	/**
	 * How many items in a row, from start on, match.
	 */
	public static <T> int countWhile(IReadList<? extends T> list, int start, Predicate<? super T> match) {
		int size = list.knownSize();
		int i = start;
		// Stops at the first miss or at the end: for [2, 4, 5, 6] from 0 with an even test it
		// returns 2, and a start at or past the size gives 0.
		while (i < size && match.test(list.get(i)))
			i++;
		return i - start;
	}

	/**
	 * An empty list with room for the items of the enumeration when it tells their count.
	 */
	public static <T> LineList<T> preparedEmptyList(Enumeration<?> en) {
		// An enumeration may tell its size directly or through its props; when neither does, the
		// list grows as items come.
		IKnownSize size = null;
		if (en instanceof IKnownSize)
			size = (IKnownSize) en;
		else if (en instanceof IEnumerationProps)
			size = ((IEnumerationProps<?>) en).asKnownSize();
		return size != null ? new LineList<>(size.knownSize()) : new LineList<>();
	}

	/** Adds the rest of the enumeration. */
	public boolean addAll(Enumeration<? extends T> items) {
		boolean changed = false;
		while (items.hasMoreElements())
			changed |= add(items.nextElement());
		return changed;
	}

	public boolean addAll(T[] items) {
		return addAll(Arrays.asList(items));
	}

	@Override
	public int knownSize() {
		return size();
	}

	@Override
	public ILineList<T> subList(int fromIndex, int toIndex) {
		// The ArrayList view is wrapped so the result is an ILineList, and later subLists stay
		// views of the same backing list.
		return new SubList<>(super.subList(fromIndex, toIndex));
	}

	@Override
	public IReadList<T> takeWhile(int start, Predicate<? super T> match) {
		int count = countWhile(this, start, match);
		// The matching run is copied, so the result does not change when this list does.
		return new LineList<>(super.subList(start, start + count));
	}

	/**
	 * A view of a part of a list.
	 */
	protected static class SubList<T> extends AbstractList<T> implements ILineList<T> {

		/**
		 * The backing list's subList view; every read and write goes to it.
		 */
		protected final List<T> view;

		protected SubList(List<T> view) {
			this.view = view;
		}

		@Override
		public T get(int index) {
			return view.get(index);
		}

		@Override
		public T set(int index, T item) {
			return view.set(index, item);
		}

		@Override
		public void add(int index, T item) {
			view.add(index, item);
		}

		@Override
		public T remove(int index) {
			return view.remove(index);
		}

		@Override
		public int size() {
			return view.size();
		}

		@Override
		public int knownSize() {
			return view.size();
		}

		@Override
		public IReadList<T> takeWhile(int start, Predicate<? super T> match) {
			int count = countWhile(this, start, match);
			// start is relative to this view, and the run is copied out just as in the outer
			// takeWhile.
			return new LineList<>(view.subList(start, start + count));
		}

		@Override
		public ILineList<T> subList(int fromIndex, int toIndex) {
			return new SubList<>(view.subList(fromIndex, toIndex));
		}
	}
}
