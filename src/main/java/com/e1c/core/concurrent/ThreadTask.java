package com.e1c.core.concurrent;

import com.e1c.core.log.LogTools;

import java.util.concurrent.Callable;
import java.util.logging.Level;

/**
 * Runs an action on a thread of its own, named after the task. A failure is logged to the common
 * log.
 */
public class ThreadTask<T> extends Thread {

	protected final Callable<T> action;

	public ThreadTask(String name, Callable<T> action) {
		super(name);
		this.action = action;
	}

	public static <T> ThreadTask<T> start(String name, Callable<T> action) {
		ThreadTask<T> task = new ThreadTask<>(name, action);
		task.start();
		return task;
	}

	@Override
	public void run() {
		try {
			action.call();
		} catch (Throwable e) {
			LogTools.getLogger().log(Level.SEVERE, "Thread task failed: " + getName(), e);
		}
	}
}
