/*
 * Adapts a java.util.concurrent ReadWriteLock to the try-lock interfaces. Both the read and write
 * ITryLock wrap halves of the one given lock, so they keep its rules of exclusion and reentrancy;
 * the wrappers are made once and the same objects are returned on every call.
 */
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ITryLock;
import com.e1c.meta.Threadsafe;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read-write lock over java.util.concurrent locks, reentrant by default.
 */
@Threadsafe
public class ReadWriteLocker implements IReadWriteTryLock {

	protected final ITryLock readLock;
	protected final ITryLock writeLock;

	public ReadWriteLocker() {
		this(new ReentrantReadWriteLock());
	}

	public ReadWriteLocker(ReadWriteLock lock) {
		// Both wrappers share the one lock, so a held write lock keeps readers out and held read
		// locks keep the writer out.
		this.readLock = new TryLock(lock.readLock());
		this.writeLock = new TryLock(lock.writeLock());
	}

	@Override
	public ITryLock readLock() {
		return readLock;
	}

	@Override
	public ITryLock writeLock() {
		return writeLock;
	}

	protected static class TryLock implements ITryLock {
		protected final Lock lock;

		protected TryLock(Lock lock) {
			this.lock = lock;
		}

		@Override
		public void lock() {
			lock.lock();
		}

		@Override
		public void unlock() {
			lock.unlock();
		}

		@Override
		public boolean tryLock() {
			return lock.tryLock();
		}

		@Override
		public boolean tryLock(long timeoutMillis) {
			try {
				return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// The interrupt flag is set again and false means the lock was not taken, so the
				// caller must not unlock.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
