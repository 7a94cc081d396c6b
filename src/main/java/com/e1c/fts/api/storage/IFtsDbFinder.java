package com.e1c.fts.api.storage;

import com.e1c.meta.ReturnNull;

import java.util.Enumeration;

/**
 * Finds databases under one root folder.
 */
public interface IFtsDbFinder
{
	/**
	 * A location for a new database, or null when its folder already exists.
	 */
	@ReturnNull
	FtsDbLocation makeDbLocation(String dbName);

	@ReturnNull
	FtsDbLocation findExistingDataBase(String dbName);

	Enumeration<FtsDbLocation> findDataBases();
}
