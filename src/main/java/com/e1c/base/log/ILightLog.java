package com.e1c.base.log;

import java.util.function.Supplier;

/**
 * A short logging interface. The supplier forms build their text only when the level is enabled.
 */
public interface ILightLog {

	void trace(Supplier<String> msg);

	void info(Supplier<String> msg);

	void warn(Supplier<String> msg);

	void severe(Supplier<String> msg);

	void severe(String msg, Throwable ex);

	void severe(Throwable ex);

	/**
	 * A logging method picked at run time, e.g. ILightLog.Func msg = fast ? log::trace : log::info.
	 */
	@FunctionalInterface
	interface Func {
		void log(Supplier<String> msg);
	}
}
