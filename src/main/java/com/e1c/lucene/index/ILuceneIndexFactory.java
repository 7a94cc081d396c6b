package com.e1c.lucene.index;

import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Threadsafe;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;

/**
 * Lucene objects of the indices of one database: their folders, writers and searchers.
 */
@Threadsafe
@IsFactory
public interface ILuceneIndexFactory
{
	IAnalyzerMap getAnalyzers();

	/**
	 * Opens the index folder, creating it when it does not exist.
	 */
	FSDirectory openDirectory(String indexFolderPath) throws IOException;

	/**
	 * A new writer config each call: a config can serve one writer only.
	 */
	IndexWriterConfig createIndexWriterConfig(IndexEngineConfig cfg);

	/**
	 * With parallel, the searcher searches the segments in the threads of the factory, when it has
	 * them.
	 */
	IndexSearcher createIndexSearcher(IndexReader reader, boolean parallel);
}
