package com.e1c.core.concurrent;

import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.util.concurrent.CancellationException;

/**
 * Each thread may carry a cancellation handle; long work calls checkCancelRequested now and then
 * to stop once cancel has been requested.
 */
@Stateless
public final class ThreadTools {

	protected static final ThreadLocal<ICancellationHandle> cancellationHandle = new ThreadLocal<>();

	private ThreadTools() {
	}

	/**
	 * The handle of the current thread, null when none is set.
	 */
	@ReturnNull
	public static ICancellationHandle getCancellationHandle() {
		return cancellationHandle.get();
	}

	/**
	 * Sets the handle of the current thread; null removes it.
	 */
	public static void setCancellationHandle(@Nullable ICancellationHandle handle) {
		if (handle == null) {
			cancellationHandle.remove();
		} else {
			cancellationHandle.set(handle);
		}
	}

	/**
	 * Checks the handle of the current thread.
	 *
	 * @throws CancellationException if cancel has been requested
	 */
	public static void checkCancelRequested() throws CancellationException {
		checkCancelRequested(cancellationHandle.get());
	}

	/**
	 * A null handle is never cancelled.
	 *
	 * @throws CancellationException if cancel has been requested
	 */
	public static void checkCancelRequested(@Nullable ICancellationHandle handle) throws CancellationException {
		if (handle != null && handle.isCancelRequested()) {
			throw new CancellationException("The operation has been cancelled.");
		}
	}
}
