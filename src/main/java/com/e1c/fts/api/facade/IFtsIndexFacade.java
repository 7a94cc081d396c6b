package com.e1c.fts.api.facade;

import com.e1c.fts.api.model.FtsDocset;

/**
 * Indexing in one database.
 */
public interface IFtsIndexFacade
{
	/**
	 * The index named by the docset schema is created on demand.
	 */
	void index(FtsDocset docset);

	void startReindex(String indexName);

	void finishReindex(String indexName);

	/**
	 * Removes the documents matching the search query.
	 */
	void remove(String indexName, String searchQuery);

	void removeIndex(String indexName);

	String getSourceId();

	String getDbName();
}
