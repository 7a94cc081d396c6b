package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;

/**
 * The database files under all root folders.
 */
public interface IFtsStorage
{
	IFtsDbFilesInfo getDatabaseInfo(String sourceId) throws FtsSourceNotFoundException;

	/**
	 * isNew is false when the database already existed.
	 */
	MaybeNew<IFtsDbFilesInfo> createDatabase(FtsDbInitParams params) throws FtsFreeSpaceNotEnoughException;

	/**
	 * Deletes the database folder if it holds no index; true when deleted.
	 */
	boolean removeEmptyDatabase(String sourceId);

	IReadList<String> getDbNames();
}
