package com.e1c.fts.api.storage;

import com.e1c.base.MaybeNew;

import java.util.Enumeration;

/**
 * The files of one database.
 */
public interface IFtsDbFilesInfo
{
	String getDbName();

	IFtsDbFoldersInfo getDbFolders();

	/**
	 * isNew is true when the index folder does not exist yet.
	 */
	MaybeNew<IFtsIndexFoldersInfo> getIndexFolders(String indexName);

	Enumeration<String> getIndexNames();

	String getDbInfoFilePath();
}
