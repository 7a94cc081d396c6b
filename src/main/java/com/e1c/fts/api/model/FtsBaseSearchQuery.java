package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadList;
import com.e1c.base.locale.LangCode;
import com.e1c.core.collection.LineList;
import com.e1c.meta.Dto;

/**
 * What a search and a fragments query have in common.
 */
@Dto
public class FtsBaseSearchQuery {
	/**
	 * Locale code for the search thread; null when not given. Wins over language.
	 */
	public String locale;
	public LangCode language = LangCode.Empty;
	/**
	 * Filters the results without changing their score.
	 */
	public String scopeQuery = "";
	public String userQuery = "";
	/**
	 * Ids of the attributes to load into the found documents.
	 */
	public IReadList<String> attrs = new LineList<>();
	/**
	 * Null means all indices.
	 */
	public FtsIndexFilter indices;
	public boolean shortFragments;
	public boolean longFragments;
}
