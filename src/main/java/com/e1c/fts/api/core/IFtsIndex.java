package com.e1c.fts.api.core;

import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.meta.Experimental;
import com.e1c.meta.Idempotent;

/**
 * A searchable, updatable text index.
 */
public interface IFtsIndex
{
	String getIndexName();

	IFtsIndexSchemas getSchemas();

	IFtsIndexStorage getStorage();

	ILightLog getLogger();

	IFtsIndexer getIndexer();

	IFtsIndexTimings getTimings();

	IFtsDocumentCache getDocumentCache();

	/**
	 * Opens the index files if they are not open yet.
	 */
	@Idempotent
	void open();

	/**
	 * Closes the index and deletes its folder.
	 */
	void removeIndex();

	/**
	 * Returns false when read mode is not allowed or the index is in use.
	 */
	boolean trySetReadMode();

	boolean isReadMode();

	/**
	 * Reads about percent of the index data into memory; false when it could not.
	 */
	@Experimental
	boolean tryWarmUp(int percent);
}
