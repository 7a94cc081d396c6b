package com.e1c.fts.api.core;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.meta.UnixMillis;

public interface IFtsDbReindexInfo
{
	/**
	 * Indices in reindex mode that had no documents added for longer than idleTimeout.
	 */
	IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, Duration idleTimeout);
}
