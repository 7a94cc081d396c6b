package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.meta.Threadsafe;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on a pool of at most maxThreads daemon threads; more tasks wait in a queue. Idle
 * threads end after a minute.
 */
@Threadsafe
public class TaskExecutor implements ITaskExecutor, Closeable {

	protected static final AtomicInteger poolCount = new AtomicInteger(0);
	/**
	 * How long close waits for running tasks before it interrupts them.
	 */
	protected static final long closeWaitSeconds = 30;

	protected final ThreadPoolExecutor pool;

	public TaskExecutor(int maxThreads) {
		String prefix = "task-executor-" + poolCount.incrementAndGet() + "-";
		AtomicInteger threadCount = new AtomicInteger(0);
		this.pool = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, prefix + threadCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		this.pool.allowCoreThreadTimeOut(true);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return pool.submit(task);
	}

	/**
	 * Takes no new tasks, waits for the running ones up to 30 seconds, then interrupts them.
	 */
	@Override
	public void close() {
		pool.shutdown();
		try {
			if (!pool.awaitTermination(closeWaitSeconds, TimeUnit.SECONDS)) {
				pool.shutdownNow();
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
