/*
 * Gives a set the read-set calls through an unmodifiable view, so the holder of this object cannot
 * change the items.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IReadSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * A read-only view of a set; changes of the set show through.
 */
public class ReadSet<T> implements IReadSet<T> {

	protected final Set<T> set;

	public ReadSet(Set<? extends T> set) {
		// The view blocks writes through this object but not through the original set.
		this.set = Collections.unmodifiableSet(set);
	}

	public static <T> ReadSet<T> of(Set<? extends T> set) {
		return new ReadSet<>(set);
	}

	@Override
	public int knownSize() {
		return set.size();
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	@Override
	public String toString() {
		return set.toString();
	}
}
