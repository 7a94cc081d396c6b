package com.e1c.fts.api.core;

import com.e1c.base.collection.ILineList;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.meta.Nullable;

/**
 * The known index names of a database.
 */
public interface IFtsIndexNameManager
{
	void addName(String indexName);

	boolean contains(String indexName);

	void removeName(String indexName);

	/**
	 * A null filter gives every known name.
	 */
	ILineList<String> findNames(@Nullable FtsIndexFilter filter);
}
