package com.e1c.core.log;

import com.e1c.meta.Stateless;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * java.util.logging tools. The common log is the root logger, so records of every class logger
 * reach its handlers.
 */
@Stateless
public final class LogTools {

	protected static volatile ConsoleHandler consoleHandler;

	private LogTools() {
	}

	/**
	 * The common log of the application.
	 */
	public static Logger getLogger() {
		return Logger.getLogger("");
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Logger getLogger(Class<?> cls) {
		return Logger.getLogger(cls.getName());
	}

	/**
	 * The console handler shared by the logs that write to the console. It lets every level
	 * through, so each logger's own level decides, and writes with DefaultFormatter.
	 */
	public static ConsoleHandler getConsoleHandler() {
		ConsoleHandler h = consoleHandler;
		if (h == null) {
			synchronized (LogTools.class) {
				h = consoleHandler;
				if (h == null) {
					h = new ConsoleHandler();
					h.setLevel(Level.ALL);
					h.setFormatter(DefaultFormatter.Instance.get());
					consoleHandler = h;
				}
			}
		}
		return h;
	}

	/**
	 * Removes the console handlers from the common log and closes them, so nothing more is
	 * written to the console through it.
	 */
	public static void closeConsoleHandlers() {
		closeHandlers(getLogger(), h -> h instanceof ConsoleHandler);
	}

	/**
	 * Removes the handlers the condition holds for from the logger and closes them.
	 */
	public static void closeHandlers(Logger logger, Predicate<Handler> condition) {
		for (Handler h : logger.getHandlers()) {
			if (condition.test(h)) {
				logger.removeHandler(h);
				h.close();
			}
		}
	}

	/**
	 * Opens the file for appending text in UTF-8; its folder is created when missing.
	 */
	public static Writer openAppendWriter(Path file) throws IOException {
		Files.createDirectories(file.getParent());
		return new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE),
				StandardCharsets.UTF_8));
	}

	public static void flushHandlers(Logger logger) {
		for (Handler h : logger.getHandlers()) {
			h.flush();
		}
	}
}
