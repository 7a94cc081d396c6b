package com.e1c.core.concurrent;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.funcs.BooleanSupplier;
import com.e1c.meta.Stateless;

import java.util.concurrent.CancellationException;
import java.util.function.LongPredicate;

/**
 * Waits for a condition by checking it again and again. The gaps between the checks are taken one
 * after another, and the last one repeats: gaps 5, 10, 20 give checks after 5, 15, 35, 55... ms.
 */
@Stateless
public final class ProgressiveWait {

	private ProgressiveWait() {
	}

	/**
	 * Returns true once the condition holds, false when timeoutMillis pass first. An interrupt ends
	 * the wait with a last check and keeps the interrupt flag set.
	 */
	public static boolean silent(long timeoutMillis, BooleanSupplier condition, int... gapsMillis) {
		return waitFor(timeoutMillis, condition, gapsMillis, ThreadSleep::silent);
	}

	/**
	 * Like silent, but an interrupt or a cancel request of the thread ends the wait with
	 * CancellationException.
	 */
	public static boolean wait(long timeoutMillis, BooleanSupplier condition, int... gapsMillis)
			throws CancellationException {
		return waitFor(timeoutMillis, condition, gapsMillis, millis -> {
			ThreadSleep.cancelable(millis);
			return true;
		});
	}

	/**
	 * sleep returns false when the wait was interrupted; the condition is then checked a last time.
	 */
	protected static boolean waitFor(long timeoutMillis, BooleanSupplier condition, int[] gapsMillis, LongPredicate sleep) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		for (int i = 0;; i++) {
			if (test(condition)) {
				return true;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			if (!sleep.test(Math.min(left, gapsMillis[Math.min(i, gapsMillis.length - 1)]))) {
				return test(condition);
			}
		}
	}

	protected static boolean test(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}
}
