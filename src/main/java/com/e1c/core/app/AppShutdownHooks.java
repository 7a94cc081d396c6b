package com.e1c.core.app;

import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

/**
 * Runs the application's shutdown work when the JVM shuts down.
 */
@Threadsafe
public final class AppShutdownHooks {

	private static volatile Runnable firstHook;
	private static boolean registered = false;

	private AppShutdownHooks() {
	}

	/**
	 * Sets the hook that runs first at JVM shutdown, replacing the one set before; null removes
	 * it. Errors of the hook are printed to stderr.
	 */
	public static void setFirstHook(@Nullable Runnable hook) {
		synchronized (AppShutdownHooks.class) {
			firstHook = hook;
			if (!registered) {
				registered = true;
				Runtime.getRuntime().addShutdownHook(new Thread(AppShutdownHooks::runHooks, "App shutdown hooks"));
			}
		}
	}

	private static void runHooks() {
		Runnable hook = firstHook;
		if (hook == null) {
			return;
		}
		try {
			hook.run();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
