/*
 * Builds a full-text searcher from an analyzer map, a Lucene index factory and a searcher config.
 * The dependency factory makes the query parser provider, and the shared dependencies supply the
 * search engine factory. Both results go, with the config and the shared dependencies, into a new
 * FtsSearcher.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.query.IQueryParserProvider;
import com.e1c.lucene.search.SearchEngine;
import com.e1c.meta.IsFactory;

/**
 * Класс для создания сущностей вызываемых при поиске.
 * 
 * Контейнер, который содержит все общие параметры для создания объектов 
 * на разных этапах поиска.
 */
@IsFactory
public class FtsSearcherFactory
{
	/**
	 * The same dependency bundle is passed to every searcher built here, and it also supplies the
	 * engine factory.
	 */
	protected FtsSearcherDependencies searchDeps;
	protected FtsDepsFactory depsFactory;
	
	public FtsSearcherFactory(FtsDepsFactory depsFactory, FtsSearcherDependencies deps)
	{
		this.searchDeps = deps;
		this.depsFactory = depsFactory;
	}
	
	/**
	 * Each call builds a new parser provider and a new engine, and nothing is cached between
	 * calls.
	 */
	public IFtsSearcher createFtsSearcher(IAnalyzerMap analyzerMap, ILuceneIndexFactory luceneFactory,
		FtsSearcherConfig cfg)
	{		
		IQueryParserProvider parserProvider = depsFactory.createQueryParserProvider(
			cfg.queryParserCfg, analyzerMap);	
		
		// The supplier is read on every call instead of once in the constructor.
		SearchEngine searchEngine = searchDeps.searchEngineFactory.get()
			.createSearchEngine(cfg.searchEngineCfg, luceneFactory);		
		
		return new FtsSearcher(searchEngine, parserProvider, cfg, searchDeps);
	}
}
