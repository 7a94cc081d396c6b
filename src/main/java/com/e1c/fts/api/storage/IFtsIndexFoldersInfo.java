package com.e1c.fts.api.storage;

import com.e1c.base.IKeyValue;
import com.e1c.base.time.IDateTime;

import java.text.DateFormat;
import java.util.List;
import java.util.function.Supplier;

/**
 * The folders and files of one index.
 */
public interface IFtsIndexFoldersInfo
{
	String getIndexName();

	String getDbName();

	String getSourceId();

	String getIndexFolder();

	String getLockFilePath();

	String getSchemasFolder();

	String getBackupFolder();

	/**
	 * Path of a data folder named after the given time.
	 */
	String makeDataFolderPath(IDateTime now);

	/**
	 * The format of the times in data and backup folder names.
	 */
	Supplier<DateFormat> getDateFormat();

	/**
	 * Data folders with their times, oldest first.
	 */
	List<IKeyValue<String, IDateTime>> listDataFolders();
}
