package com.e1c.core.exception;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.meta.Threadsafe;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Wrapping, unwrapping, inspecting and describing exceptions.
 */
@Threadsafe
public class ErrorTools {

	/**
	 * Causes chains are walked at most this deep, which also stops on cyclic chains.
	 */
	protected static final int MaxDepth = 100;

	/**
	 * Exceptions already written to a log. Weak keys, so marked exceptions are not kept alive.
	 */
	protected static final Map<Throwable, Boolean> logged = Collections.synchronizedMap(new WeakHashMap<>());

	protected ErrorTools() {
	}

	/**
	 * Runtime exceptions are returned as they are and errors are rethrown. Reflection and
	 * execution wrappers are replaced by their cause; other checked exceptions are wrapped in
	 * {@link ErrorWrap}.
	 */
	public static RuntimeException smartWrap(Throwable e) {
		Throwable ex = e;
		for (int i = 0; i < MaxDepth && isWrapper(ex) && ex.getCause() != null; i++) {
			ex = ex.getCause();
		}
		if (!(ex instanceof RuntimeException) && !(ex instanceof Error) && e instanceof RuntimeException) {
			// the unwrapped cause is checked: the given runtime exception already wraps it
			return (RuntimeException) e;
		}
		return ErrorWrap.toRuntimeException(ex);
	}

	/**
	 * Removes every wrapper layer that adds nothing to its cause, down to the first exception
	 * that means something of its own.
	 */
	public static Exception unwrapDeep(Exception e) {
		Exception ex = e;
		for (int i = 0; i < MaxDepth; i++) {
			Exception cause = unwrapOne(ex);
			if (cause == ex) {
				break;
			}
			ex = cause;
		}
		return ex;
	}

	/**
	 * Removes one wrapper layer, or returns the exception itself when it is not a wrapper.
	 */
	public static Exception unwrapOne(Exception e) {
		if (isWrapper(e) && e.getCause() instanceof Exception) {
			return (Exception) e.getCause();
		}
		return e;
	}

	/**
	 * True for exceptions that only carry a cause: {@link ErrorWrap}, reflection and execution
	 * wrappers, and plain RuntimeException made from a cause alone.
	 */
	protected static boolean isWrapper(Throwable e) {
		if (e.getCause() == null) {
			return false;
		}
		if (e instanceof ErrorWrap || e instanceof UncheckedIOException || e instanceof InvocationTargetException
				|| e instanceof UndeclaredThrowableException || e instanceof ExecutionException
				|| e instanceof CompletionException) {
			return true;
		}
		if (e.getClass() == RuntimeException.class) {
			String msg = e.getMessage();
			return msg == null || msg.equals(e.getCause().toString());
		}
		return false;
	}

	/**
	 * True when a cause of the exception (the exception itself excluded) is of the type.
	 */
	public static boolean hasCauseOfType(Throwable e, Class<? extends Throwable> type) {
		if (e == null) {
			return false;
		}
		return hasInstanceOfType(e.getCause(), type);
	}

	/**
	 * True when the exception or one of its causes is of the type.
	 */
	public static boolean hasInstanceOfType(Throwable e, Class<? extends Throwable> type) {
		Throwable ex = e;
		for (int i = 0; i < MaxDepth && ex != null; i++) {
			if (type.isInstance(ex)) {
				return true;
			}
			ex = ex.getCause();
		}
		return false;
	}

	/**
	 * Marks the exception as written to a log and returns it.
	 */
	public static <T extends Throwable> T setLoggedException(T e) {
		logged.put(e, Boolean.TRUE);
		return e;
	}

	/**
	 * True when the exception or one of its causes has been marked as logged.
	 */
	public static boolean isLoggedException(Throwable e) {
		Throwable ex = e;
		for (int i = 0; i < MaxDepth && ex != null; i++) {
			if (logged.containsKey(ex)) {
				return true;
			}
			ex = ex.getCause();
		}
		return false;
	}

	/**
	 * One line per exception of the chain: class name and message, without stack traces.
	 */
	public static String makeShortText(Throwable e) {
		StringBuilder sb = new StringBuilder();
		Throwable ex = e;
		for (int i = 0; i < MaxDepth && ex != null; i++) {
			// a wrapper's message only repeats its cause
			if (!isWrapper(ex)) {
				if (sb.length() > 0) {
					sb.append("\r\nCaused by: ");
				}
				appendShort(sb, ex);
			}
			ex = ex.getCause();
		}
		return sb.toString();
	}

	protected static void appendShort(StringBuilder sb, Throwable e) {
		sb.append(e.getClass().getSimpleName());
		String msg = e.getLocalizedMessage();
		if (msg != null && !msg.isEmpty()) {
			sb.append(": ").append(msg);
		}
	}

	/**
	 * The full text of the exception with its stack trace and causes.
	 */
	public static String makeDetailedText(Throwable e) {
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			e.printStackTrace(pw);
		}
		return sw.toString();
	}
}
