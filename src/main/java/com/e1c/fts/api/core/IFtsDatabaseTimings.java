/*
 * Reports when a database was initialized, last updated and last queried, all in Unix
 * milliseconds.
 */
package com.e1c.fts.api.core;

import com.e1c.meta.UnixMillis;

public interface IFtsDatabaseTimings
{
	@UnixMillis
	long databaseInitTimePoint();

	/**
	 * 0 when nothing was updated.
	 */
	@UnixMillis
	long lastUpdatedTimePoint();

	@UnixMillis
	long lastQueryTimePoint();
}
