/*
 * Holds a one-way cancel flag: once cancel is called, isCancelRequested returns true from then on.
 */
package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.meta.Threadsafe;

@Threadsafe
public class SimpleCancellationHandle implements ICancellationHandle {
	/**
	 * Volatile, so a cancel made on one thread is seen by another thread that polls the flag.
	 */
	protected volatile boolean cancelRequested = false;

	@Override
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	@Override
	public void cancel() {
		cancelRequested = true;
	}
}
