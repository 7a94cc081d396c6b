package com.e1c.lucene.search;

import com.e1c.base.ISharedRef;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.time.Duration;
import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;

/**
 * One search of a search engine. The engine takes over the searchers: the results close them.
 */
@Dto
public class SearchEngineQuery
{
	public Query query;

	/**
	 * Stored fields loaded into the found documents; null loads all of them.
	 */
	@Nullable
	public IReadSet<String> fieldsToLoad;

	public int nSkip = 0;
	public int nTake = 100;

	/**
	 * Hits are taken after this one (paging); null starts from the best hit.
	 */
	@Nullable
	public ScoreDoc after;

	@Nullable
	public Duration searchTimeout;

	/**
	 * One searcher per searched index; a found document tells the position of its searcher here.
	 */
	public IReadList<ISharedRef<IndexSearcher>> searchers;

	public boolean shortFragments;
	public boolean longFragments;
	/**
	 * Loads the titles of the found documents, making one from the content when a document has
	 * none.
	 */
	public boolean getTitles;

	/**
	 * Analyzes texts for fragments when their fields have no term vectors.
	 */
	@Nullable
	public Analyzer highlightAnalyzer;

	/**
	 * Fragments of a fixed size; otherwise a fragment may grow to hold a whole found phrase.
	 */
	public boolean simpleFragments = true;
	public boolean useSpanNearQueryLimits = true;
	public boolean multiThreadSearch = false;
}
