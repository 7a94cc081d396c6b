package com.e1c.fts.api.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;

/**
 * A database: a named set of indices with one searcher.
 */
public interface IFtsDatabase
{
	String getSourceId();

	/**
	 * The database name is the source id.
	 */
	String getDbName();

	/**
	 * True while no index is loaded.
	 */
	boolean isNotLoaded();

	/**
	 * True when no index is loaded or in processing.
	 */
	boolean isEmpty();

	IFtsDbFoldersInfo getDbFoldersInfo();

	/**
	 * Loads a known index or creates a new one; isNew tells whether it was created.
	 */
	MaybeNew<IFtsIndex> getOrCreateIndex(String indexName);

	IFtsIndex getExistingIndex(String indexName) throws FtsIndexNotFoundException;

	IReadList<String> getIndexNames();

	/**
	 * A null filter selects every index.
	 */
	ILineList<String> getIndexNames(@Nullable FtsIndexFilter filter);

	/**
	 * A null filter selects every index.
	 */
	ILineList<IFtsIndex> getIndices(@Nullable FtsIndexFilter filter);

	IFtsSearcher getSearcher();

	ILightLog getLogger();

	/**
	 * Returns the service of the given type (for example IFtsDbMergeManager), or null when the
	 * database has none.
	 */
	@ReturnNull
	<T> T getService(Class<?> serviceType);
}
