package com.e1c.fts.api.storage;

import com.e1c.base.io.IFileNameEncoder;

import java.util.Enumeration;

/**
 * The folders of one database.
 */
public interface IFtsDbFoldersInfo
{
	String getDbFolder();

	String getRootFolder();

	String getDbName();

	String getSourceId();

	String getLogFolder();

	String getIndicesFolder();

	/**
	 * Names of the indices that have a folder.
	 */
	Enumeration<String> listIndexNames();

	IFtsIndexFoldersInfo getIndexFolders(String indexName);

	/**
	 * Turns names into folder names and back.
	 */
	IFileNameEncoder getFnEncoder();
}
