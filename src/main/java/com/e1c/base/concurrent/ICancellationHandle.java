package com.e1c.base.concurrent;

import com.e1c.meta.Threadsafe;

/**
 * A flag through which one thread asks another to stop its work at the next check.
 */
@Threadsafe
public interface ICancellationHandle {
	boolean isCancelRequested();

	void cancel();
}
