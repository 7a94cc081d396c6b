package com.e1c.fts.api.core;

import com.e1c.fts.api.storage.FtsParamsToBackup;

/**
 * What an index reports to its database.
 */
public interface IFtsIndexEvents
{
	/**
	 * The index is broken and has to be closed.
	 */
	void onIndexBlocked(String indexName, Throwable cause);

	void onReindexFinished(String indexName);

	void onRemoveBackupFailed(FtsParamsToBackup backup);
}
