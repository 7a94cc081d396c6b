/*
 * Creates a new SearchEngine on each call, building its search tools from the dependency factory
 * with the same engine config.
 */
package com.e1c.fts.core;

import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.search.SearchEngine;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.SearchToolsFactory;
import com.e1c.meta.IsFactory;

import java.util.Objects;

@IsFactory
public class SearchEngineFactory
{
	protected FtsDepsFactory factory;
	
	public SearchEngineFactory( FtsDepsFactory factory )
	{
		// A null factory fails here at construction, not at the first engine request.
		this.factory = Objects.requireNonNull( factory );
	}

	public SearchEngine createSearchEngine( SearchEngineConfig cfg,
		ILuceneIndexFactory indexFactory )
	{
		SearchToolsFactory tools = factory.createSearchToolsFactory( cfg );
		return new SearchEngine( cfg, tools, indexFactory );
	}
}
