package com.e1c.core.concurrent;

import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.funcs.Act;
import com.e1c.base.funcs.Supplier;
import com.e1c.meta.Threadsafe;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;

/**
 * Makes at most maxAttempts attempts. The pause after the failed attempt number i (from 1) is
 * waits[i - 1]; the last pause repeats when there are more attempts than pauses, and with no
 * pauses given each one is 100 ms. new ActionRepeater(5, 100, 200) makes 5 attempts with pauses
 * of 100, 200, 200 and 200 ms between them.
 * <p>
 * With retryOn given, only errors of those classes are repeated; any other error is thrown at
 * once. A cancellation (CancellationException, also raised by an interrupt during a pause) is
 * never repeated.
 */
@Threadsafe
public class ActionRepeater implements IActionRepeater {

	protected static final int[] defaultWaits = { 100 };

	protected final int maxAttempts;
	protected final Class<?>[] retryOn;
	protected final int[] waits;

	public ActionRepeater(int maxAttempts, int... waitsMillis) {
		this(maxAttempts, null, waitsMillis);
	}

	public ActionRepeater(int maxAttempts, Class<?>[] retryOn, int... waitsMillis) {
		this.maxAttempts = maxAttempts;
		this.retryOn = retryOn;
		this.waits = waitsMillis.length > 0 ? waitsMillis : defaultWaits;
	}

	@Override
	public <T> T repeat(Callable<T> action) throws Exception {
		return repeat(action, null);
	}

	@Override
	public <T> T repeat(Callable<T> action, BiPredicate<Exception, Integer> onFail) throws Exception {
		for (int attempt = 1;; attempt++) {
			try {
				return action.call();
			} catch (Exception e) {
				if (attempt >= maxAttempts || !canRepeat(e)) {
					throw e;
				}
				if (onFail != null && !onFail.test(e, attempt)) {
					throw e;
				}
				ThreadSleep.cancelable(waits[Math.min(attempt, waits.length) - 1]);
			}
		}
	}

	@Override
	public void runtimeRepeat(Act action) {
		runtimeRepeat(action, null);
	}

	@Override
	public void runtimeRepeat(Act action, BiPredicate<Exception, Integer> onFail) {
		try {
			repeat(() -> {
				action.run();
				return null;
			}, onFail);
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	@Override
	public <T> T runtimeRepeat(Supplier<T> action) {
		return runtimeRepeat(action, null);
	}

	@Override
	public <T> T runtimeRepeat(Supplier<T> action, BiPredicate<Exception, Integer> onFail) {
		try {
			return repeat(action::get, onFail);
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	protected boolean canRepeat(Exception e) {
		if (e instanceof CancellationException) {
			return false;
		}
		if (retryOn == null) {
			return true;
		}
		for (Class<?> c : retryOn) {
			if (c.isInstance(e)) {
				return true;
			}
		}
		return false;
	}
}
