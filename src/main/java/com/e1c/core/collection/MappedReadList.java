/*
 * Presents a source read list through a mapper without storing mapped items. Every access (get,
 * iteration, enumeration, sublists) calls the mapper anew, so results follow later changes of the
 * source and the mapper may run many times for one item.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IReadList;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.Function;

/**
 * A read list that maps the items of a source list each time they are read.
 */
public class MappedReadList<S, T> implements IReadList<T> {

	protected final IReadList<S> source;
	protected final Function<? super S, ? extends T> mapper;

	public MappedReadList(IReadList<S> source, Function<? super S, ? extends T> mapper) {
		this.source = source;
		this.mapper = mapper;
	}

	public static <S, T> MappedReadList<S, T> of(IReadList<S> source, Function<? super S, ? extends T> mapper) {
		return new MappedReadList<>(source, mapper);
	}

	@Override
	public T get(int index) {
		// No caching: two gets of one index map it twice.
		return mapper.apply(source.get(index));
	}

	@Override
	public IReadList<T> subList(int fromIndex, int toIndex) {
		// The source is cut first and the sublist stays mapped on read.
		return new MappedReadList<>(source.subList(fromIndex, toIndex), mapper);
	}

	@Override
	public int knownSize() {
		return source.knownSize();
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<S> it = source.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public T next() {
				return mapper.apply(it.next());
			}
		};
	}

	@Override
	public Enumeration<T> getEnumeration() {
		// En.map closes the source enumeration with the result when it can be closed.
		return En.map(source.getEnumeration(), mapper);
	}
}
