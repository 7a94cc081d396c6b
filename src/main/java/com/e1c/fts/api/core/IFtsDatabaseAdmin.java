package com.e1c.fts.api.core;

import com.e1c.base.Flags;
import com.e1c.fts.api.exception.FtsIndexLockedException;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.model.FtsDocsRemove;

/**
 * Administration of a database: removing indices and documents, clearing.
 */
public interface IFtsDatabaseAdmin
{
	void removeIndex(String indexName) throws FtsIndexLockedException, FtsIndexNotFoundException;

	/**
	 * Removes the whole indices and the documents matching the queries of the request.
	 */
	void removeRequest(FtsDocsRemove removeRequest);

	/**
	 * Removes every index of the database, and its log files when ClearLogs is set.
	 */
	void clearDb(ClearDbFlags flags);

	public static class ClearDbFlags extends Flags<ClearDbFlags>
	{
		public static final ClearDbFlags None = new ClearDbFlags(0);
		public static final ClearDbFlags ClearLogs = new ClearDbFlags(1 << 0);

		public ClearDbFlags(int flags)
		{
			super(flags);
		}
	}
}
