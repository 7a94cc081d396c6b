package com.e1c.base.io;

import com.e1c.meta.Threadsafe;

import java.io.Flushable;

/**
 * Flushes written data in the background, so writers do not wait for the disk.
 */
@Threadsafe
public interface IAsyncFlusher {
	/**
	 * Asks for the target to be flushed soon on another thread. Repeated requests for a target
	 * that is not flushed yet may be merged into one flush.
	 */
	void flushLater(Flushable target);
}
