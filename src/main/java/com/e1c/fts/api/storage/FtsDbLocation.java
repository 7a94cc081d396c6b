package com.e1c.fts.api.storage;

import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * Where a database lives: its folder is rootFolderPath / dbNameRelativePath / dbDataRelativePath.
 */
@Immutable
public class FtsDbLocation
{
	public final String rootFolderPath;
	/**
	 * Path under the root up to and including the folder named after the database.
	 */
	public final String dbNameRelativePath;
	/**
	 * Path under the name folder to the data folder; may be empty.
	 */
	public final String dbDataRelativePath;
	public final String dbName;

	public FtsDbLocation(String rootFolderPath, String dbNameRelativePath, String dbDataRelativePath, String dbName)
	{
		this.rootFolderPath = Objects.requireNonNull(rootFolderPath);
		this.dbNameRelativePath = dbNameRelativePath;
		this.dbDataRelativePath = dbDataRelativePath;
		this.dbName = Objects.requireNonNull(dbName);
	}
}
