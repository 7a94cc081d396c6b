/*
 * Gives the two sides of a read-write lock as separate ILock objects.
 */
package com.e1c.base.concurrent;

public interface IReadWriteLock {
	ILock readLock();

	ILock writeLock();
}
