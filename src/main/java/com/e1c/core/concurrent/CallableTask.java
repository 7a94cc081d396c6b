package com.e1c.core.concurrent;

import com.e1c.core.log.LogTools;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * A named background task. While it runs, the thread carries the task name; a failure is shown
 * through viewException and then thrown to the executor.
 */
public abstract class CallableTask<T> implements Callable<T> {

	protected final String name;
	/**
	 * Done part of the work in percent, set by the task as it goes.
	 */
	protected final AtomicInteger progress = new AtomicInteger(0);

	public CallableTask(String name) {
		this.name = name;
	}

	public abstract T task() throws Exception;

	@Override
	public final T call() throws Exception {
		Thread thread = Thread.currentThread();
		String threadName = thread.getName();
		thread.setName(threadName + ": " + name);
		try {
			return task();
		} catch (Throwable ex) {
			viewException(ex);
			throw ex;
		} finally {
			thread.setName(threadName);
		}
	}

	/**
	 * Logs the failure to the common log.
	 */
	protected void viewException(Throwable ex) {
		LogTools.getLogger().log(Level.SEVERE, "Task failed: " + name, ex);
	}

	@Override
	public String toString() {
		return name + " (" + progress.get() + "%)";
	}
}
