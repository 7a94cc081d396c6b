package com.e1c.lucene.query;

import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

import org.apache.lucene.search.Query;

/**
 * What a query parser made of a query text.
 */
@Dto
public class ParsedQuery {

	/**
	 * Null when the text holds nothing to search for.
	 */
	@Nullable
	public Query resultQuery;

	/**
	 * Search engine tuning given at the end of the text, e.g. ".. .!."; null when there is none.
	 */
	@Nullable
	public String easterEgg;
}
