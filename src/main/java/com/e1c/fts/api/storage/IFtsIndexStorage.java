package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.fts.api.exception.FtsReindexException;
import com.e1c.meta.ReturnNull;

/**
 * The files of one index: the active data folder, the reindex folder, schemas and backups.
 */
public interface IFtsIndexStorage
{
	IFtsIndexFoldersInfo getIndexFolders();

	String getSourceId();

	String getDbName();

	String getIndexName();

	IFtsSchemaStorage getSchemaStorage();

	IFtsBackupStorage getBackupStorage();

	String getActiveIndexFolder();

	/**
	 * The folder being filled by reindexing, or null.
	 */
	@ReturnNull
	String getNewIndexFolder();

	/**
	 * Returns the new data folder; isNew is false when reindexing was already started.
	 */
	MaybeNew<String> startReindex();

	boolean reindexing();

	/**
	 * Marks the running reindex as stopped; true only for the first stop.
	 */
	boolean stopReindex();

	boolean reindexStopped();

	/**
	 * True when this call ended an active reindex.
	 */
	boolean finishReindex();

	String lockFilePath();

	/**
	 * Backup parameters of the active folder of a stopped reindex.
	 */
	FtsParamsToBackup activeIndexBackupParams() throws FtsReindexException;
}
