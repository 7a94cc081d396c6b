/*
 * Creates query adjusters that rewrite a parsed engine query, either for one index or for a list
 * of searched indices.
 */
package com.e1c.fts.api.search;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;

public interface ISearchQueryAdjusterFactory<TQuery>
{
	ISearchQueryAdjuster<TQuery> createQueryAdjuster(IFtsIndex index);

	ISearchQueryAdjuster<TQuery> createQueryAdjuster(IReadList<IFtsIndex> indices);
}
