/*
 * Creates database finders for a root folder and file descriptions for a known database location.
 */
package com.e1c.fts.api.storage;

public interface IFtsInfoFactory
{
	IFtsDbFinder createDbFinder(String rootFolder);

	IFtsDbFilesInfo createDbFilesInfo(FtsDbLocation dbLocation);
}
