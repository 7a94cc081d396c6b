package com.e1c.fts.api.changes;

import com.e1c.base.collection.ILineList;
import com.e1c.base.time.IDateTime;

/**
 * Change log of a database.
 */
public interface IFtsDbChangeLog
{
	boolean hasRecordsSince(IDateTime point);

	long countRecordsSince(IDateTime point);

	/**
	 * Records from fromInclusive up to toExclusive, at most maxCount.
	 */
	ILineList<FtsLogRecord> readToList(IDateTime fromInclusive, IDateTime toExclusive, int maxCount);
}
