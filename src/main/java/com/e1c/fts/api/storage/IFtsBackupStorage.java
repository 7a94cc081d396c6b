package com.e1c.fts.api.storage;

import com.e1c.base.time.IDateTime;

/**
 * Backups of the data folders of one index.
 */
public interface IFtsBackupStorage
{
	String getBackupFolder();

	String makeBackupFolderPath(String name, IDateTime now);

	FtsParamsToBackup makeBackupParams(String indexDataPath);

	/**
	 * Moves the data folder into the backup folder.
	 */
	FtsParamsToBackup backupIndex(String indexDataPath);

	FtsParamsToBackup backupIndex(FtsParamsToBackup params);

	String getSourceId();

	String getDbName();

	String getIndexName();
}
