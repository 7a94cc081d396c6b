package com.e1c.fts.api.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;

/**
 * The databases of the server keyed by source id.
 */
public interface IFtsDatabases
{
	IFtsDatabase getDatabase(String sourceId) throws FtsSourceNotFoundException;

	/**
	 * A copy; later changes of the registry do not show in it.
	 */
	ILineList<IFtsDatabase> getAllDatabases();

	/**
	 * Registers a database; isNew is false when it was already registered and not empty.
	 */
	MaybeNew<IFtsDatabase> createDatabase(FtsDbInitParams initParams) throws FtsFreeSpaceNotEnoughException;
}
