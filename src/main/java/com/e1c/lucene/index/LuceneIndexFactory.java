/*
 * Supplies the Lucene objects an index engine works with: the analyzer map, a file-system
 * directory for an index folder, writer settings and searchers over a reader. The map is fetched
 * from the supplier on every call and never cached, so each new writer config takes the Indexing
 * analyzer current at that moment. All searchers share one optional executor; without it each
 * searcher runs on the calling thread.
 */
package com.e1c.lucene.index;

import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.InfoStream;

/**
 * Writers analyze with the Indexing analyzer of the map. The Lucene diagnostics of the writers go
 * to the logger at FINEST.
 */
@Threadsafe
@IsFactory
public class LuceneIndexFactory implements ILuceneIndexFactory
{
	protected final Supplier<IAnalyzerMap> analyzers;
	@Nullable
	protected final ExecutorService parallelSearch;
	@Nullable
	protected final Logger log;

	public LuceneIndexFactory(Supplier<IAnalyzerMap> analyzers, @Nullable ExecutorService parallelSearch,
		@Nullable Logger log)
	{
		// The supplier is required; the executor and logger may be null and are checked where they
		// are used.
		this.analyzers = Objects.requireNonNull(analyzers);
		this.parallelSearch = parallelSearch;
		this.log = log;
	}

	@Override
	public IAnalyzerMap getAnalyzers()
	{
		return analyzers.get();
	}

	@Override
	public FSDirectory openDirectory(String indexFolderPath) throws IOException
	{
		return FSDirectory.open(Paths.get(indexFolderPath));
	}

	@Override
	public IndexWriterConfig createIndexWriterConfig(IndexEngineConfig cfg)
	{
		IndexWriterConfig config = new IndexWriterConfig(getAnalyzers().getDefaultAnalyzer(AnalyzePurpose.Indexing));
		// Without a logger the writer keeps the info stream that IndexWriterConfig sets by
		// default.
		if (log != null) {
			config.setInfoStream(new LogInfoStream(log));
		}
		return config;
	}

	@Override
	public IndexSearcher createIndexSearcher(IndexReader reader, boolean parallel)
	{
		// The parallel flag is only a request: on a factory built with a null executor,
		// createIndexSearcher(reader, true) still gives a single-threaded searcher.
		if (parallel && parallelSearch != null) {
			return new IndexSearcher(reader, parallelSearch);
		}
		return new IndexSearcher(reader);
	}

	protected static class LogInfoStream extends InfoStream
	{
		protected final Logger log;

		public LogInfoStream(Logger log)
		{
			this.log = log;
		}

		@Override
		public void message(String component, String message)
		{
			// The supplier form builds the joined text only when FINEST is loggable.
			log.finest(() -> component + ": " + message);
		}

		@Override
		public boolean isEnabled(String component)
		{
			// The same answer for every component, so Lucene skips building its messages whenever
			// FINEST is off.
			return log.isLoggable(Level.FINEST);
		}

		/**
		 * Nothing to release; closing the stream leaves the logger untouched.
		 */
		@Override
		public void close()
		{
		}
	}
}
