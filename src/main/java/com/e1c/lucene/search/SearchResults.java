package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.meta.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;

/**
 * Found documents of a search. They are read while enumerating, so the results hold the searchers
 * until closed.
 */
public class SearchResults implements Closeable
{
	/**
	 * The total of hits and the hits of the requested page.
	 */
	public TopDocs topDocs;

	/**
	 * The search timed out; the total and the hits are those found before.
	 */
	public boolean timeExceeded;

	public Enumeration<FoundDoc> results = Collections.emptyEnumeration();

	protected final IReadList<ISharedRef<IndexSearcher>> searchers;
	/**
	 * The reader over the searchers, once the search opened it.
	 */
	@Nullable
	protected IndexReader reader;
	protected boolean closed = false;

	/**
	 * Takes over the searchers.
	 */
	public SearchResults(IReadList<ISharedRef<IndexSearcher>> searchers)
	{
		this.searchers = searchers;
	}

	/**
	 * Releases the reader and the searchers; further reading of the results fails.
	 */
	@Override
	public synchronized void close()
	{
		if (closed) {
			return;
		}
		closed = true;
		RuntimeException error = null;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException | RuntimeException e) {
				error = new IllegalStateException("Can not close the search reader", e);
			}
		}
		for (ISharedRef<IndexSearcher> ref : searchers) {
			try {
				ref.close();
			} catch (RuntimeException e) {
				if (error == null) {
					error = e;
				} else {
					error.addSuppressed(e);
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * A found document.
	 */
	public static class FoundDoc
	{
		/** Position of the searcher of the document in the searched list. */
		public int readerIndex;
		/** Number of the document in its searcher. */
		public int docNum;
		public float docScore;
		public PreloadFields doc;
		@Nullable
		public String title;
		/** Made from the beginning of the content when titles are asked and the document has none. */
		@Nullable
		public String generatedTitle;
		/** Null when not asked. */
		@Nullable
		public String[] shortFragments;
		@Nullable
		public String[] longFragments;
	}
}
