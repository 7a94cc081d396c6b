package com.e1c.fts.api.log;

import com.e1c.base.funcs.Act1;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;
import com.e1c.meta.Nullable;
import com.e1c.meta.UnixMillis;

import java.util.logging.Logger;

/**
 * The common log of the server and the log files of its databases.
 */
public interface IFtsLogManager
{
	Logger getCommonLog();

	/**
	 * Created on first use for the source.
	 */
	IFtsDbLoggers getDbLoggers(String sourceId) throws FtsSourceNotFoundException;

	/**
	 * Closes the log files of the source, then passes its log folder to onClosed.
	 */
	void closeDbLoggers(String sourceId, @Nullable Act1<String> onClosed);

	/**
	 * Closes and deletes the log files of the source; true when any file was deleted.
	 */
	boolean removeAllLogFiles(String sourceId);

	boolean isTimeToCleanUpLogFiles(@UnixMillis long time);

	/**
	 * Deletes old log files.
	 */
	void cleanUpLogFiles();
}
