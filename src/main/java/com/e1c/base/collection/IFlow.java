package com.e1c.base.collection;

import com.e1c.base.Opt;

import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A lazy chain of steps over a source of items. Nothing is read until the chain is reduced and
 * the result enumerated.
 */
public interface IFlow<T> {

	<R> IFlow<R> map(Function<? super T, ? extends R> mapper);

	IFlow<T> filter(Predicate<? super T> match);

	/** At most count items. */
	IFlow<T> take(int count);

	/** Opens the source and joins the steps into one enumeration. */
	IReduced<T> reduce();

	/**
	 * The enumeration of a reduced flow, with ways to drain it. Draining closes it.
	 */
	interface IReduced<T> extends CloseableEnumeration<T> {

		ILineList<T> toList();

		/** The first item, if any. */
		Opt<T> toOne();

		void forEach(Consumer<? super T> action);

		/** The enumeration this one reads from. */
		Enumeration<T> getNestedEnumeration();
	}
}
