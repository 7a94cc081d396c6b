package com.e1c.fts.api.facade;

import java.io.Closeable;

/**
 * In-process access to the search server.
 */
public interface IFtsFacade extends Closeable
{
	IFtsIndexFacade index(String sourceId);

	IFtsSearchFacade search(String sourceId);

	IFtsAdminFacade admin();

	IFtsInfoFacade info();

	@Override
	void close();
}
