package com.e1c.core.concurrent;

import com.e1c.meta.Stateless;

import java.util.concurrent.CancellationException;

/**
 * Ways to pause the current thread that differ in how they treat an interrupt.
 */
@Stateless
public final class ThreadSleep {

	/**
	 * Longest single sleep of cancelable, so a cancel request is seen soon.
	 */
	protected static final long cancelCheckMillis = 50;

	private ThreadSleep() {
	}

	/**
	 * Sleeps; an interrupt ends the sleep early with false and keeps the interrupt flag set.
	 */
	public static boolean silent(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Sleeps, but stops with CancellationException when the thread is interrupted (the flag is kept
	 * set) or its cancellation handle asks to cancel.
	 */
	public static void cancelable(long millis) throws CancellationException {
		long deadline = System.currentTimeMillis() + millis;
		for (;;) {
			ThreadTools.checkCancelRequested();
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return;
			}
			try {
				Thread.sleep(Math.min(left, cancelCheckMillis));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CancellationException("The sleep has been interrupted.");
			}
		}
	}

	/**
	 * Sleeps the whole time even when interrupted; the interrupt flag is set again at the end.
	 */
	public static void solid(long millis) {
		long deadline = System.currentTimeMillis() + millis;
		boolean interrupted = false;
		for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
