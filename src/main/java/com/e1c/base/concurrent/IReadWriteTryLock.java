/*
 * Narrows both sides to ITryLock, so callers can also try without waiting.
 */
package com.e1c.base.concurrent;

public interface IReadWriteTryLock extends IReadWriteLock {
	@Override
	ITryLock readLock();

	@Override
	ITryLock writeLock();
}
