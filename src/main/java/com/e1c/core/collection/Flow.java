/*
 * Builds lazy chains over a supplier of enumerations. map, filter and take each return a new Flow
 * whose supplier calls this flow's open() and wraps the result, so nothing runs until reduce()
 * calls open(), which then calls the suppliers from the last step back to the source. Each step's
 * En gets the enumeration it wraps as its resource when that enumeration can be closed, so closing
 * the reduced En reaches back through every closeable step.
 */
package com.e1c.core.collection;

import com.e1c.base.collection.IFlow;
import com.e1c.base.funcs.Supplier;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A lazy flow: the source is opened and the steps run only when the reduced enumeration is read.
 * Each reduce opens the source anew.
 */
public class Flow<T> implements IFlow<T> {

	/**
	 * Called once per open(), so each reduce starts a fresh read of the source.
	 */
	protected final Supplier<? extends Enumeration<? extends T>> source;

	public Flow(Supplier<? extends Enumeration<? extends T>> source) {
		this.source = source;
	}

	public static <T> Flow<T> of(Iterable<? extends T> items) {
		return new Flow<T>(() -> En.fromIter(items));
	}

	/** The supplier is called on reduce; what it throws is thrown from there as it is. */
	public static <T> Flow<T> of(Supplier<? extends Enumeration<? extends T>> source) {
		return new Flow<T>(source);
	}

	@Override
	public <R> IFlow<R> map(Function<? super T, ? extends R> mapper) {
		return new Flow<R>(() -> En.map(open(), mapper));
	}

	@Override
	public IFlow<T> filter(Predicate<? super T> match) {
		return new Flow<T>(() -> {
			Enumeration<? extends T> en = open();
			return new En<T>(new Enumeration<T>() {
				boolean ready;
				T next;

				@Override
				public boolean hasMoreElements() {
					// Reads ahead only until a match is found, and the ready flag keeps that match
					// so repeated calls read no more: over 1, 2, 3 with an even test, the first
					// call reads 1 and 2, and the second returns true at once.
					while (!ready && en.hasMoreElements()) {
						T item = en.nextElement();
						if (match.test(item)) {
							next = item;
							ready = true;
						}
					}
					return ready;
				}

				@Override
				public T nextElement() {
					if (!hasMoreElements())
						throw new NoSuchElementException();
					ready = false;
					T item = next;
					// Drops the reference so the handed-out item is not held until the next match.
					next = null;
					return item;
				}
			}, En.asCloseable(en));
		});
	}

	@Override
	public IFlow<T> take(int count) {
		return new Flow<T>(() -> {
			Enumeration<? extends T> en = open();
			return new En<T>(new Enumeration<T>() {
				int taken;

				@Override
				public boolean hasMoreElements() {
					// taken is checked first, so once count items are given the source is not read
					// again; take(2) over five items reads only two, and a count of zero or less
					// gives an empty result.
					return taken < count && en.hasMoreElements();
				}

				@Override
				public T nextElement() {
					if (taken >= count)
						throw new NoSuchElementException();
					taken++;
					return en.nextElement();
				}
			}, En.asCloseable(en));
		});
	}

	@Override
	public En<T> reduce() {
		Enumeration<? extends T> en = open();
		// The steps here and Flow.of(Iterable) already give an En, which is returned as it is
		// rather than wrapped again.
		if (en instanceof En)
			return castEn(en);
		return new En<T>(en, null);
	}

	protected Enumeration<? extends T> open() {
		try {
			return source.get();
		} catch (Exception e) {
			// The cast to E is erased, so a checked exception from the supplier leaves unwrapped
			// although open() declares none.
			throw Flow.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> En<T> castEn(Enumeration<? extends T> en) {
		return (En<T>) en;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E rethrow(Exception e) throws E {
		throw (E) e;
	}
}
