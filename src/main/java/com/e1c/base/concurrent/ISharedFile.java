package com.e1c.base.concurrent;

import com.e1c.base.ISharedRef;
import com.e1c.base.io.AccessMode;
import com.e1c.meta.Threadsafe;

/**
 * A file that guards a resource shared by threads and processes. Each open takes a lock in the
 * given mode (Read is shared, Read_Write is exclusive); closing the returned reference releases it.
 */
@Threadsafe
public interface ISharedFile<T> extends AutoCloseable {
	ISharedRef<T> open(AccessMode mode);

	/**
	 * Releases the file. Later opens fail.
	 */
	@Override
	void close();
}
