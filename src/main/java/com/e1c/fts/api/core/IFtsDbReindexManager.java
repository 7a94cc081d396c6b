package com.e1c.fts.api.core;

import com.e1c.base.collection.IReadList;

public interface IFtsDbReindexManager
{
	/**
	 * Finishes reindexing of idle indices and returns the names of the finished ones.
	 */
	IReadList<String> tryFinishReindexing();
}
