package com.e1c.fts.api.search;

import com.e1c.meta.ReturnNull;

/**
 * Rewrites a parsed query to match how attributes are stored in the indices.
 * @param <TQuery> query type of the search engine
 */
public interface ISearchQueryAdjuster<TQuery>
{
	@ReturnNull
	TQuery adjustQuery(TQuery query);
}
