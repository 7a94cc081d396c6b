package com.e1c.fts.api.search;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;

/**
 * Searches the given indices. The results hold open resources until closed.
 */
public interface IFtsSearcher
{
	FtsResults search(FtsSearchQuery searchQuery, IReadList<IFtsIndex> indices);

	FtsResults findFragments(FtsFragmentsQuery fragsQuery, IReadList<IFtsIndex> indices);
}
