package com.e1c.base.collection;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

/**
 * A changeable list with index access.
 */
public interface ILineList<T> extends IReadList<T>, List<T> {

	@Override
	boolean isEmpty();

	/** A view: changes of the part show in this list and the other way round. */
	@Override
	ILineList<T> subList(int fromIndex, int toIndex);

	@Override
	default Enumeration<T> getEnumeration() {
		return Collections.enumeration(this);
	}

	/** Keeps only the items that match, in their order. */
	default void filter(Predicate<? super T> keep) {
		removeIf(item -> !keep.test(item));
	}

	/**
	 * The items from start on, up to the first one that does not match.
	 */
	IReadList<T> takeWhile(int start, Predicate<? super T> match);
}
