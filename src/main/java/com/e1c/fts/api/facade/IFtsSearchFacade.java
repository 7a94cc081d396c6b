/*
 * Two queries against one database: a full search, and a fragments lookup for documents an earlier
 * search returned; both give FtsResults that must be closed.
 */
package com.e1c.fts.api.facade;

import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;

/**
 * Search in one database.
 */
public interface IFtsSearchFacade
{
	FtsResults search(FtsSearchQuery query);

	FtsResults findFragments(FtsFragmentsQuery fragsQuery);
}
