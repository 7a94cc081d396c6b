package com.e1c.base.concurrent;

import com.e1c.base.funcs.Act;
import com.e1c.base.funcs.Supplier;

import java.util.concurrent.Callable;
import java.util.function.BiPredicate;

/**
 * Runs an action again after a failure, with a pause before each new attempt, until it succeeds
 * or the attempts run out; then the last error is thrown.
 * <p>
 * The optional onFail handler gets the error and the number of the failed attempt (from 1) before
 * each new attempt; returning false stops the repeating and throws that error.
 */
public interface IActionRepeater {

	<T> T repeat(Callable<T> action) throws Exception;

	<T> T repeat(Callable<T> action, BiPredicate<Exception, Integer> onFail) throws Exception;

	/**
	 * Like repeat, but a checked error is thrown wrapped into an unchecked one.
	 */
	void runtimeRepeat(Act action);

	void runtimeRepeat(Act action, BiPredicate<Exception, Integer> onFail);

	<T> T runtimeRepeat(Supplier<T> action);

	<T> T runtimeRepeat(Supplier<T> action, BiPredicate<Exception, Integer> onFail);
}
