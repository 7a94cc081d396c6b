package com.e1c.base.concurrent;

public interface ITryLock extends ILock {
	/**
	 * Takes the lock only if it is free now.
	 */
	boolean tryLock();

	/**
	 * Waits at most timeoutMillis for the lock. An interrupt ends the wait with false and keeps the
	 * thread's interrupt flag set.
	 */
	boolean tryLock(long timeoutMillis);
}
