package com.e1c.fts.api.core;

import com.e1c.base.Explicit;
import com.e1c.base.collection.IReadList;
import com.e1c.meta.Async;
import com.e1c.meta.UnixMillis;

/**
 * Forced merges of the indices of one database.
 */
public interface IFtsDbMergeManager
{
	/**
	 * Starts merging every index of the database when it is time. Returns true when started.
	 */
	@Async
	boolean forceMerge(Explicit explicit);

	@Async
	boolean forceMerge(Explicit explicit, IReadList<String> indexNames);

	boolean isTimeToStartMerge(@UnixMillis long time, Explicit explicit);

	boolean isForceMergeRunning();

	@UnixMillis
	long getLastTaskEndTime();
}
