package com.e1c.core;

import com.e1c.meta.OnlyUnits;
import com.e1c.meta.PassNull;

/**
 * Closes objects that may be closeable: nulls and objects that are not AutoCloseable are passed
 * over.
 */
@OnlyUnits
public final class MayClose {

	private MayClose() {
	}

	/**
	 * Closes obj if it can be closed. A failure is thrown; a checked one wrapped in a
	 * RuntimeException.
	 */
	@PassNull
	public static void closeOne(Object obj) {
		if (!(obj instanceof AutoCloseable))
			return;
		try {
			((AutoCloseable) obj).close();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes every item, even when some fail. The first failure is thrown afterwards with the
	 * later ones added as suppressed.
	 */
	@PassNull
	public static void closeItems(Object... items) {
		Throwable first = null;
		for (Object item : items) {
			try {
				closeOne(item);
			} catch (Throwable e) {
				if (first == null)
					first = e;
				else
					first.addSuppressed(e);
			}
		}
		if (first instanceof RuntimeException)
			throw (RuntimeException) first;
		if (first instanceof Error)
			throw (Error) first;
	}

	/**
	 * Closes obj while an error is being handled: a close failure is added to error as suppressed
	 * and not thrown.
	 */
	@PassNull
	public static void closeOne(Throwable error, Object obj) {
		try {
			closeOne(obj);
		} catch (Throwable e) {
			addSuppressed(error, e);
		}
	}

	/**
	 * Closes every item while an error is being handled; close failures are added to error as
	 * suppressed.
	 */
	@PassNull
	public static void closeAll(Throwable error, Iterable<?> items) {
		for (Object item : items)
			closeOne(error, item);
	}

	private static void addSuppressed(Throwable error, Throwable e) {
		if (error != null && error != e)
			error.addSuppressed(e);
	}
}
