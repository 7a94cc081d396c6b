package com.e1c.core.concurrent;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.funcs.BooleanSupplier;
import com.e1c.meta.Stateless;

import java.util.concurrent.CancellationException;

/**
 * Waits for a condition by checking it again and again. The gaps between the checks are taken one
 * after another, and the last one repeats: gaps 5, 10, 20 give checks after 5, 15, 35, 55... ms.
 */
@Stateless
public final class ProgressiveWait {

	protected static final int defaultGapMillis = 10;

	private ProgressiveWait() {
	}

	/**
	 * Returns true once the condition holds, false when timeoutMillis pass first. An interrupt ends
	 * the wait with a last check and keeps the interrupt flag set.
	 */
	public static boolean silent(long timeoutMillis, BooleanSupplier condition, int... gapsMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (int i = 0;; i++) {
			if (test(condition)) {
				return true;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			if (!ThreadSleep.silent(Math.min(left, gap(gapsMillis, i)))) {
				return test(condition);
			}
		}
	}

	/**
	 * Like silent, but an interrupt or a cancel request of the thread ends the wait with
	 * CancellationException.
	 */
	public static boolean wait(long timeoutMillis, BooleanSupplier condition, int... gapsMillis)
			throws CancellationException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (int i = 0;; i++) {
			if (test(condition)) {
				return true;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			ThreadSleep.cancelable(Math.min(left, gap(gapsMillis, i)));
		}
	}

	protected static long gap(int[] gapsMillis, int i) {
		if (gapsMillis == null || gapsMillis.length == 0) {
			return defaultGapMillis;
		}
		return Math.max(1, gapsMillis[Math.min(i, gapsMillis.length - 1)]);
	}

	protected static boolean test(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}
}
