package com.e1c.base.concurrent;

import com.e1c.meta.Threadsafe;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs tasks in the background.
 */
@Threadsafe
public interface ITaskExecutor {
	<T> Future<T> submit(Callable<T> task);
}
