package com.e1c.base.collection;

import com.e1c.base.funcs.Act1;

import java.util.NoSuchElementException;

/**
 * A list that is only read through this interface.
 */
public interface IReadList<T> extends Iterable<T>, Enumerable<T>, IKnownSize {

	T get(int index);

	/** The first item; fails on an empty list. */
	default T first() {
		if (knownSize() == 0)
			throw new NoSuchElementException("The list is empty");
		return get(0);
	}

	/** The items from fromIndex (inclusive) to toIndex (exclusive). */
	IReadList<T> subList(int fromIndex, int toIndex);

	default boolean isEmpty() {
		return knownSize() == 0;
	}

	/**
	 * Calls act for every item in order. An exception from act ends the walk and is thrown as it
	 * is.
	 */
	default void forAll(Act1<? super T> act) {
		for (T item : this) {
			try {
				act.accept(item);
			} catch (Exception e) {
				throw IReadList.<RuntimeException>rethrow(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E rethrow(Exception e) throws E {
		throw (E) e;
	}
}
