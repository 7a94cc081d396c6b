package com.e1c.lucene.index;

import com.e1c.base.ISharedRef;
import com.e1c.base.concurrent.Async;
import com.e1c.meta.Experimental;
import com.e1c.meta.Getter;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;

/**
 * One Lucene index in a folder. It opens on first use: a change opens the writer, a search opens
 * the writer too, or only a reader when read mode is allowed. Every change is committed and made
 * visible to new searchers before the call returns. In read mode the writer is closed and searches
 * use a reader of the last commit until the next change.
 * <p>
 * I/O failures are thrown as UncheckedIOException, use after close as AlreadyClosedException.
 */
@Threadsafe
public class IndexEngine implements Closeable
{
	public enum Where
	{
		BeforeOpen, BeforeClose, AfterClose
	}

	/**
	 * Warnings the engine can not resolve alone.
	 */
	public interface WarningEvents
	{
		/**
		 * The folder holds files that could not be deleted yet (still open somewhere). Returns true
		 * when they were deleted.
		 */
		boolean onHasPendingDeletions(IndexEngine index, Where where);
	}

	protected final String indexFolderPath;
	protected final IndexEngineConfig cfg;
	protected final ILuceneIndexFactory factory;
	@Nullable
	protected final WarningEvents events;
	@Nullable
	protected final Logger log;

	/**
	 * Changes and searcher acquisition hold the read lock; opening, switching to read mode and
	 * closing hold the write lock.
	 */
	protected final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
	protected volatile FSDirectory directory;
	protected volatile IndexWriter writer;
	protected volatile SearcherManager searchers;
	protected volatile boolean readMode = false;
	protected volatile boolean closed = false;

	protected final AtomicInteger openedWriters = new AtomicInteger(0);
	protected final AtomicInteger openedSearchers = new AtomicInteger(0);
	@UnixMillis
	protected volatile long lastUpdatedTimePoint = 0;
	@UnixMillis
	protected volatile long lastAddedDocumentsTimePoint = 0;

	public IndexEngine(String indexFolderPath, IndexEngineConfig cfg, ILuceneIndexFactory factory,
		@Nullable WarningEvents events, @Nullable Logger log)
	{
		this.indexFolderPath = Objects.requireNonNull(indexFolderPath);
		this.cfg = Objects.requireNonNull(cfg);
		this.factory = Objects.requireNonNull(factory);
		this.events = events;
		this.log = log;
	}

	@Getter
	public String getIndexFolderPath()
	{
		return indexFolderPath;
	}

	// -- changes --

	public void addDocuments(Iterable<? extends Iterable<? extends IndexableField>> docs)
	{
		change(true, w -> {
			w.addDocuments(docs);
			return null;
		});
	}

	/**
	 * Deletes the documents that match the query, then adds the new ones.
	 */
	public void updateDocuments(Query query, Iterable<? extends Iterable<? extends IndexableField>> docs)
	{
		change(true, w -> {
			w.deleteDocuments(query);
			w.addDocuments(docs);
			return null;
		});
	}

	/**
	 * Deletes the documents that match any of the queries, then adds the new ones.
	 */
	public void updateDocuments(Query[] queries, Iterable<? extends Iterable<? extends IndexableField>> docs)
	{
		change(true, w -> {
			w.deleteDocuments(queries);
			w.addDocuments(docs);
			return null;
		});
	}

	/**
	 * Returns the number of documents the query matched.
	 */
	public int deleteDocuments(Query query)
	{
		return change(false, w -> {
			int count = countMatches(query);
			w.deleteDocuments(query);
			return count;
		});
	}

	/**
	 * Returns the sum of the documents each query matched.
	 */
	public int deleteDocuments(Query[] queries)
	{
		return change(false, w -> {
			int count = 0;
			for (Query query : queries) {
				count += countMatches(query);
			}
			w.deleteDocuments(queries);
			return count;
		});
	}

	public void deleteAllDocuments()
	{
		change(false, w -> {
			w.deleteAll();
			return null;
		});
	}

	/**
	 * Merges the index into one segment. With Async.Off it waits for the merge and commits it,
	 * otherwise the merge goes on in the background and is committed by a later change or close.
	 */
	public void forceMerge(Async async)
	{
		boolean wait = async == Async.Off;
		withWriter(wait, w -> {
			w.forceMerge(1, wait);
			return null;
		});
	}

	/**
	 * Merges away the deleted documents, waiting as forceMerge does.
	 */
	public void forceMergeDeletes(Async async)
	{
		boolean wait = async == Async.Off;
		withWriter(wait, w -> {
			w.forceMergeDeletes(wait);
			return null;
		});
	}

	protected <T> T change(boolean adds, WriterAction<T> action)
	{
		T result = withWriter(true, action);
		long now = System.currentTimeMillis();
		lastUpdatedTimePoint = now;
		if (adds) {
			lastAddedDocumentsTimePoint = now;
		}
		return result;
	}

	/**
	 * Runs the action with the open writer; with commit, commits and refreshes the searchers
	 * afterwards. Counts as an opened writer while it runs.
	 */
	protected <T> T withWriter(boolean commit, WriterAction<T> action)
	{
		openedWriters.incrementAndGet();
		try {
			Lock lock = lockOpen(true);
			try {
				T result = action.run(writer);
				if (commit) {
					writer.commit();
					searchers.maybeRefreshBlocking();
				}
				return result;
			} finally {
				lock.unlock();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			openedWriters.decrementAndGet();
		}
	}

	/**
	 * Called under the read lock with the writer open, so the searchers see every finished change.
	 */
	protected int countMatches(Query query) throws IOException
	{
		SearcherManager manager = searchers;
		IndexSearcher searcher = manager.acquire();
		try {
			return searcher.count(query);
		} finally {
			manager.release(searcher);
		}
	}

	/**
	 * Returns the held read lock with the writer open (leaving read mode when needed), or without
	 * the writer only with the searchers open.
	 */
	protected Lock lockOpen(boolean withWriter) throws IOException
	{
		for (;;) {
			Lock read = stateLock.readLock();
			read.lock();
			boolean held = false;
			try {
				checkNotClosed();
				if (withWriter ? writer != null : searchers != null) {
					held = true;
					return read;
				}
			} finally {
				if (!held) {
					read.unlock();
				}
			}
			Lock write = stateLock.writeLock();
			write.lock();
			try {
				checkNotClosed();
				if (withWriter ? writer == null : searchers == null) {
					if (!withWriter && cfg.allowReadMode) {
						openReader();
					} else {
						openWriter();
					}
				}
			} finally {
				write.unlock();
			}
		}
	}

	// -- searching --

	/**
	 * The current searcher of the index (an IndexSearcher); the caller closes the reference to
	 * release it.
	 */
	public ISharedRef<Object> getIndexSearcher()
	{
		try {
			Lock read = lockOpen(false);
			try {
				SearcherManager manager = searchers;
				IndexSearcher searcher = manager.acquire();
				openedSearchers.incrementAndGet();
				return new SearcherRef(manager, searcher);
			} finally {
				read.unlock();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getSegmentCount()
	{
		try (ISharedRef<Object> ref = getIndexSearcher()) {
			return ((IndexSearcher) ref.get()).getIndexReader().leaves().size();
		}
	}

	/**
	 * Documents without the deleted ones, including changes not yet seen by searchers.
	 */
	public int numDocs()
	{
		return docCount(false);
	}

	/**
	 * Documents with the deleted ones not merged away yet.
	 */
	public int maxDoc()
	{
		return docCount(true);
	}

	protected int docCount(boolean withDeleted)
	{
		IndexWriter w = writer;
		if (w != null && !closed) {
			try {
				IndexWriter.DocStats stats = w.getDocStats();
				return withDeleted ? stats.maxDoc : stats.numDocs;
			} catch (AlreadyClosedException e) {
				// switched to read mode meanwhile
			}
		}
		try (ISharedRef<Object> ref = getIndexSearcher()) {
			IndexReader reader = ((IndexSearcher) ref.get()).getIndexReader();
			return withDeleted ? reader.maxDoc() : reader.numDocs();
		}
	}

	/**
	 * Reads the stored fields of the first percent of the documents of each segment and the first
	 * percent of the terms of each indexed field, so their files get into the OS cache.
	 */
	@Experimental
	public boolean tryWarmUp(int percent)
	{
		if (percent <= 0 || closed) {
			return false;
		}
		int part = Math.min(100, percent);
		try (ISharedRef<Object> ref = getIndexSearcher()) {
			IndexReader reader = ((IndexSearcher) ref.get()).getIndexReader();
			for (LeafReaderContext ctx : reader.leaves()) {
				LeafReader leaf = ctx.reader();
				int nDocs = (int) ((long) leaf.maxDoc() * part / 100);
				for (int i = 0; i < nDocs; ++i) {
					leaf.document(i);
				}
				for (FieldInfo fi : leaf.getFieldInfos()) {
					if (fi.getIndexOptions() == IndexOptions.NONE) {
						continue;
					}
					Terms terms = leaf.terms(fi.name);
					if (terms == null) {
						continue;
					}
					long size = terms.size();
					long limit = size < 0 ? Long.MAX_VALUE : size * part / 100;
					TermsEnum te = terms.iterator();
					PostingsEnum postings = null;
					for (long n = 0; n < limit && te.next() != null; ++n) {
						postings = te.postings(postings, PostingsEnum.NONE);
						postings.nextDoc();
					}
				}
			}
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// -- state --

	/**
	 * Commits and closes the writer, keeping a reader of the last commit for searches. Fails
	 * (false) when read mode is not allowed, the engine is busy or closed.
	 */
	public boolean trySetReadMode()
	{
		if (!cfg.allowReadMode || closed) {
			return false;
		}
		Lock write = stateLock.writeLock();
		if (!write.tryLock()) {
			return false;
		}
		try {
			if (closed || openedWriters.get() > 0) {
				return false;
			}
			if (readMode) {
				return true;
			}
			if (writer == null) {
				openReader();
				return readMode;
			}
			writer.commit();
			closeSearchers();
			IndexWriter w = writer;
			writer = null;
			w.close();
			searchers = new SearcherManager(directory, null);
			readMode = true;
			info("Index switched to read mode: " + indexFolderPath);
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			write.unlock();
		}
	}

	public boolean isReadMode()
	{
		return readMode;
	}

	/**
	 * Under the write lock. A folder without an index gets an empty committed one from the writer.
	 */
	protected void openReader() throws IOException
	{
		openDirectory();
		if (!DirectoryReader.indexExists(directory)) {
			openWriter();
			return;
		}
		searchers = new SearcherManager(directory, null);
		readMode = true;
		info("Index opened for reading: " + indexFolderPath);
	}

	/**
	 * Under the write lock; replaces the searchers of read mode by the near real time ones of the
	 * writer.
	 */
	protected void openWriter() throws IOException
	{
		openDirectory();
		checkPendingDeletions(Where.BeforeOpen);
		closeSearchers();
		IndexWriter w = new IndexWriter(directory, factory.createIndexWriterConfig(cfg));
		try {
			if (!DirectoryReader.indexExists(directory)) {
				w.commit();
			}
			searchers = new SearcherManager(w, true, false, null);
		} catch (IOException | RuntimeException e) {
			try {
				w.rollback();
			} catch (IOException | RuntimeException again) {
				e.addSuppressed(again);
			}
			throw e;
		}
		writer = w;
		readMode = false;
		info("Index opened for writing: " + indexFolderPath);
	}

	protected void openDirectory() throws IOException
	{
		if (directory == null) {
			directory = factory.openDirectory(indexFolderPath);
		}
	}

	protected void closeSearchers() throws IOException
	{
		SearcherManager manager = searchers;
		searchers = null;
		if (manager != null) {
			manager.close();
		}
	}

	/**
	 * Commits and closes the writer and the folder. Searchers still held stay usable until
	 * released.
	 */
	@Override
	public void close() throws IOException
	{
		Lock write = stateLock.writeLock();
		write.lock();
		try {
			if (closed) {
				return;
			}
			closed = true;
			IOException error = null;
			try {
				closeSearchers();
			} catch (IOException e) {
				error = e;
			}
			IndexWriter w = writer;
			writer = null;
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					error = addError(error, e);
				}
			}
			FSDirectory dir = directory;
			if (dir != null) {
				checkPendingDeletions(Where.BeforeClose);
				try {
					dir.close();
				} catch (IOException e) {
					error = addError(error, e);
				}
				checkPendingDeletions(Where.AfterClose);
			}
			readMode = false;
			if (error != null) {
				throw error;
			}
			info("Index closed: " + indexFolderPath);
		} finally {
			write.unlock();
		}
	}

	/**
	 * Retries deleting the files Lucene could not delete yet, for up to timeoutMillis. True when
	 * none are left.
	 */
	public boolean tryToDeletePendingFiles(int timeoutMillis)
	{
		FSDirectory dir = directory;
		if (dir == null) {
			return true;
		}
		long deadline = System.currentTimeMillis() + Math.max(0, timeoutMillis);
		for (;;) {
			if (!hasPendingDeletions(dir)) {
				return true;
			}
			long rest = deadline - System.currentTimeMillis();
			if (rest <= 0) {
				return false;
			}
			try {
				Thread.sleep(Math.min(100, rest));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	protected boolean hasPendingDeletions(FSDirectory dir)
	{
		try {
			dir.deletePendingFiles();
			return !dir.getPendingDeletions().isEmpty();
		} catch (IOException | RuntimeException e) {
			warn("Can not delete pending files of " + indexFolderPath + ": " + e);
			return true;
		}
	}

	protected void checkPendingDeletions(Where where)
	{
		FSDirectory dir = directory;
		if (events != null && dir != null && hasPendingDeletions(dir)) {
			events.onHasPendingDeletions(this, where);
		}
	}

	protected void checkNotClosed()
	{
		if (closed) {
			throw new AlreadyClosedException("The index engine is closed: " + indexFolderPath);
		}
	}

	// -- statistics --

	public int openedWritersCount()
	{
		return openedWriters.get();
	}

	public int openedSearchersCount()
	{
		return openedSearchers.get();
	}

	/**
	 * Changes running now plus searchers not released yet.
	 */
	public int openedRefsCount()
	{
		return openedWriters.get() + openedSearchers.get();
	}

	/**
	 * When the last change (add, update or delete) finished; 0 when none since the engine was
	 * created.
	 */
	@UnixMillis
	public long lastUpdatedTimePoint()
	{
		return lastUpdatedTimePoint;
	}

	/**
	 * When documents were last added (by add or update); 0 when none since the engine was created.
	 */
	@UnixMillis
	public long lastAddedDocumentsTimePoint()
	{
		return lastAddedDocumentsTimePoint;
	}

	protected static IOException addError(IOException first, IOException next)
	{
		if (first == null) {
			return next;
		}
		first.addSuppressed(next);
		return first;
	}

	protected void info(String msg)
	{
		if (log != null) {
			log.info(msg);
		}
	}

	protected void warn(String msg)
	{
		if (log != null) {
			log.log(Level.WARNING, msg);
		}
	}

	@FunctionalInterface
	protected interface WriterAction<T>
	{
		T run(IndexWriter writer) throws IOException;
	}

	/**
	 * Releases the searcher to the manager it came from, once.
	 */
	protected class SearcherRef implements ISharedRef<Object>
	{
		protected final SearcherManager manager;
		protected IndexSearcher searcher;

		public SearcherRef(SearcherManager manager, IndexSearcher searcher)
		{
			this.manager = manager;
			this.searcher = searcher;
		}

		@Override
		public synchronized Object get()
		{
			if (searcher == null) {
				throw new AlreadyClosedException("The searcher is released: " + indexFolderPath);
			}
			return searcher;
		}

		@Override
		public synchronized void close()
		{
			if (searcher == null) {
				return;
			}
			IndexSearcher s = searcher;
			searcher = null;
			openedSearchers.decrementAndGet();
			try {
				manager.release(s);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
