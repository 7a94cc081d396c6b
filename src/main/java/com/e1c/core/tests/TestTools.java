package com.e1c.core.tests;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.funcs.Act;
import com.e1c.base.time.Duration;
import com.e1c.meta.Stateless;

/**
 * Measuring tools.
 */
@Stateless
public final class TestTools {

	private TestTools() {
	}

	/**
	 * Runs the action and returns how long it took. A failure of the action is thrown, a checked
	 * one wrapped into an unchecked exception.
	 */
	public static Duration calcExecution(Act action) {
		long start = System.nanoTime();
		try {
			action.run();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
		return Duration.ofMillis((System.nanoTime() - start) / 1_000_000L);
	}
}
