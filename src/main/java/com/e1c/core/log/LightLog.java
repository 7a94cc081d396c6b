/*
 * Maps each ILightLog call onto one java.util.logging call at a fixed level. The Supplier forms
 * are passed through, so the logger builds the message only when that level is enabled.
 */
package com.e1c.core.log;

import com.e1c.base.log.ILightLog;
import com.e1c.base.log.IWrappedLogger;
import com.e1c.meta.Threadsafe;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ILightLog over a java.util.logging logger. trace writes at FINEST, warn at WARNING.
 */
@Threadsafe
public class LightLog implements ILightLog, IWrappedLogger {

	protected final Logger log;

	public LightLog(Logger log) {
		this.log = log;
	}

	public static LightLog of(Logger log) {
		return new LightLog(log);
	}

	@Override
	public Logger getWrappedLogger() {
		return log;
	}

	@Override
	public void trace(Supplier<String> msg) {
		log.log(Level.FINEST, msg);
	}

	@Override
	public void info(Supplier<String> msg) {
		log.log(Level.INFO, msg);
	}

	@Override
	public void warn(Supplier<String> msg) {
		log.log(Level.WARNING, msg);
	}

	@Override
	public void severe(Supplier<String> msg) {
		log.log(Level.SEVERE, msg);
	}

	@Override
	public void severe(String msg, Throwable ex) {
		log.log(Level.SEVERE, msg, ex);
	}

	@Override
	public void severe(Throwable ex) {
		// String.valueOf gives the exception's toString as the message text, or "null" for a null
		// argument.
		log.log(Level.SEVERE, String.valueOf(ex), ex);
	}

	@Override
	public String toString() {
		return "LightLog: " + log.getName();
	}
}
