package com.e1c.fts.api.facade;

import com.e1c.fts.api.core.FtsDbInitParams;

public interface IFtsAdminFacade
{
	void registerDb(FtsDbInitParams dbParams);

	void stop();

	/**
	 * Removes every index of the database and its log files.
	 */
	void clearDb(String sourceId);
}
