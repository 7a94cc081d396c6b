package com.e1c.core.concurrent;

import com.e1c.base.ISharedRef;
import com.e1c.base.concurrent.ISharedFile;
import com.e1c.base.exception.FsException;
import com.e1c.base.io.AccessMode;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * Guards a resource with a lock file. Threads of this process are ordered by a read-write lock,
 * other processes by a lock on the file: shared while this process only reads, exclusive for
 * Read_Write. The file (and its folder) is created on the first open.
 * <p>
 * Opens nest within a thread: Read inside Read_Write is fine, while Read_Write inside Read of the
 * same thread throws IllegalStateException instead of waiting for itself forever.
 * <p>
 * The value factory makes the shared value each time the file gets locked after being free; all
 * references opened while it stays locked get that same value.
 */
@Threadsafe
public class SharedFile<T> implements ISharedFile<T> {

	protected final String filePath;
	protected final Function<AccessMode, T> valueFactory;
	protected final ReentrantReadWriteLock threadLock = new ReentrantReadWriteLock();
	protected final Object sync = new Object();

	// guarded by sync
	protected FileChannel channel;
	protected FileLock fileLock;
	protected int users = 0;
	protected T value;
	protected volatile boolean closed = false;

	public SharedFile(String filePath, Function<AccessMode, T> valueFactory) {
		this.filePath = filePath;
		this.valueFactory = valueFactory;
	}

	@Override
	public ISharedRef<T> open(AccessMode mode) {
		checkClosed();
		Lock lock;
		if (mode == AccessMode.Read) {
			lock = threadLock.readLock();
		} else {
			if (threadLock.getReadHoldCount() > 0 && !threadLock.isWriteLockedByCurrentThread()) {
				throw new IllegalStateException(
						"Read_Write can not be opened while the same thread holds Read. File: " + filePath);
			}
			lock = threadLock.writeLock();
		}
		lock.lock();
		try {
			T v = lockFile(mode);
			return new Ref(lock, v);
		} catch (Throwable e) {
			lock.unlock();
			throw e;
		}
	}

	@Override
	public void close() {
		synchronized (sync) {
			if (closed) {
				return;
			}
			closed = true;
			fileLock = null;
			value = null;
			if (channel != null) {
				try {
					// Closing the channel also releases its lock.
					channel.close();
				} catch (IOException e) {
					throw new FsException("Can not close the lock file: " + filePath, e);
				} finally {
					channel = null;
				}
			}
		}
	}

	protected T lockFile(AccessMode mode) {
		synchronized (sync) {
			checkClosed();
			if (fileLock == null) {
				// No one of this process holds the file: the thread lock lets in either readers
				// only or a single writer, so the kind of file lock follows the mode.
				boolean shared = mode == AccessMode.Read;
				try {
					if (channel == null) {
						channel = openChannel();
					}
					fileLock = lockChannel(shared);
				} catch (IOException e) {
					throw new FsException("Can not lock the file: " + filePath, e);
				}
				try {
					value = valueFactory.apply(mode);
				} catch (RuntimeException | Error e) {
					releaseFileLock();
					throw e;
				}
			}
			users++;
			return value;
		}
	}

	protected void unlockFile() {
		synchronized (sync) {
			if (users > 0 && --users == 0) {
				releaseFileLock();
			}
		}
	}

	protected void releaseFileLock() {
		FileLock lock = fileLock;
		fileLock = null;
		value = null;
		if (lock != null && lock.isValid()) {
			try {
				lock.release();
			} catch (IOException e) {
				throw new FsException("Can not unlock the file: " + filePath, e);
			}
		}
	}

	protected FileChannel openChannel() throws IOException {
		Path path = Paths.get(filePath).toAbsolutePath();
		if (path.getParent() != null) {
			Files.createDirectories(path.getParent());
		}
		return FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
	}

	/**
	 * Waits for the lock of other processes. Another SharedFile of this process over the same file
	 * is waited for by polling, because the system lock does not order threads of one process.
	 */
	protected FileLock lockChannel(boolean shared) throws IOException {
		for (;;) {
			try {
				return channel.lock(0, Long.MAX_VALUE, shared);
			} catch (OverlappingFileLockException e) {
				ThreadSleep.cancelable(10);
			}
		}
	}

	protected final void checkClosed() {
		if (closed) {
			throw new IllegalStateException("The shared file is closed: " + filePath);
		}
	}

	@Override
	public String toString() {
		return filePath;
	}

	protected class Ref implements ISharedRef<T> {
		protected final Lock lock;
		protected final T refValue;
		protected boolean refClosed = false;

		protected Ref(Lock lock, T refValue) {
			this.lock = lock;
			this.refValue = refValue;
		}

		@Override
		public T get() {
			return refValue;
		}

		@Override
		public void close() {
			if (refClosed) {
				return;
			}
			refClosed = true;
			try {
				unlockFile();
			} finally {
				lock.unlock();
			}
		}
	}
}
