package com.e1c.core.collection;

import com.e1c.base.Opt;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.core.MayClose;
import com.e1c.meta.PassNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An enumeration over a nested one, closing what it reads from when closed, and the helpers for
 * enumerations. Draining it (toList, toOne, forEach) closes it.
 */
public class En<T> implements IFlow.IReduced<T> {

	private static final En<?> EMPTY = new En<>(Collections.emptyEnumeration(), null);

	protected final Enumeration<? extends T> nested;
	protected final AutoCloseable resource;
	protected boolean closed;

	/**
	 * resource is closed with this enumeration, after nested when nested can be closed. It may be
	 * null.
	 */
	public En(Enumeration<? extends T> nested, @PassNull AutoCloseable resource) {
		this.nested = nested;
		this.resource = resource;
	}

	@Override
	public boolean hasMoreElements() {
		return nested.hasMoreElements();
	}

	@Override
	public T nextElement() {
		return nested.nextElement();
	}

	@Override
	public void close() {
		if (closed)
			return;
		closed = true;
		MayClose.closeItems(nested, resource);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<T> getNestedEnumeration() {
		return (Enumeration<T>) nested;
	}

	@Override
	public ILineList<T> toList() {
		try {
			LineList<T> list = LineList.preparedEmptyList(nested);
			list.addAll(nested);
			return list;
		} finally {
			close();
		}
	}

	@Override
	public Opt<T> toOne() {
		try {
			return nested.hasMoreElements() ? Opt.value(nested.nextElement()) : Opt.none();
		} finally {
			close();
		}
	}

	@Override
	public void forEach(Consumer<? super T> action) {
		try {
			while (nested.hasMoreElements())
				action.accept(nested.nextElement());
		} finally {
			close();
		}
	}

	// ---------------- helpers

	@SuppressWarnings("unchecked")
	public static <T> En<T> empty() {
		return (En<T>) EMPTY;
	}

	public static <T> En<T> fromArray(T[] items) {
		return new En<>(Collections.enumeration(Arrays.asList(items)), null);
	}

	public static <T> En<T> fromIter(Iterable<? extends T> items) {
		Iterator<? extends T> it = items.iterator();
		return new En<>(new Enumeration<T>() {
			@Override
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			@Override
			public T nextElement() {
				return it.next();
			}
		}, null);
	}

	/**
	 * Maps each item when it is read. Closing the result closes source.
	 */
	public static <T, R> En<R> map(Enumeration<? extends T> source, Function<? super T, ? extends R> mapper) {
		return new En<>(new Enumeration<R>() {
			@Override
			public boolean hasMoreElements() {
				return source.hasMoreElements();
			}

			@Override
			public R nextElement() {
				return mapper.apply(source.nextElement());
			}
		}, asCloseable(source));
	}

	/**
	 * Reads source in lists of up to batchSize items; each list is read when it is asked for.
	 * Closing the result closes source.
	 */
	public static <T> En<ILineList<T>> splitToBatches(Enumeration<? extends T> source, int batchSize) {
		return new En<>(new Enumeration<ILineList<T>>() {
			@Override
			public boolean hasMoreElements() {
				return source.hasMoreElements();
			}

			@Override
			public ILineList<T> nextElement() {
				if (!source.hasMoreElements())
					throw new NoSuchElementException();
				LineList<T> batch = new LineList<>(batchSize);
				while (batch.size() < batchSize && source.hasMoreElements())
					batch.add(source.nextElement());
				return batch;
			}
		}, asCloseable(source));
	}

	/** Closing the result closes resource (and source, if it can be closed). */
	public static <T> CloseableEnumeration<T> toCloseable(Enumeration<? extends T> source, @PassNull AutoCloseable resource) {
		return new En<>(source, resource);
	}

	public static <T> void forEach(Iterable<? extends T> items, Consumer<? super T> action) {
		for (T item : items)
			action.accept(item);
	}

	/** Adds the items to the collection and returns the collection. */
	public static <T, C extends Collection<? super T>> C addAll(C to, Iterable<? extends T> items) {
		for (T item : items)
			to.add(item);
		return to;
	}

	static AutoCloseable asCloseable(Object o) {
		return o instanceof AutoCloseable ? (AutoCloseable) o : null;
	}
}
