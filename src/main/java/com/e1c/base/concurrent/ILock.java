/*
 * A lock reduced to taking and releasing; callers pair lock with unlock.
 */
package com.e1c.base.concurrent;

public interface ILock {
	void lock();

	void unlock();
}
