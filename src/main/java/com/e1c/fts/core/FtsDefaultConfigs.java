/*
 * Builds default configuration objects for the full-text search system, and each call constructs
 * new objects. newFtsSearcherConfig links two of them: it takes a search engine config, or builds
 * the default one, and copies that config's text fields and content field into a new query parser
 * config. This way, queries and the engine name the same fields. The location default is one root
 * folder plus a database path pattern.
 */
package com.e1c.fts.core;

import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.fts.storage.FtsDbPathPattern;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

/**
 * Default configs for the fts system.
 */
@Stateless
@IsFactory
public class FtsDefaultConfigs
{
	public FtsDefaultConfigs()
	{
	}

	public FtsLocationConfig newFtsLocationConfig()
	{
		FtsLocationConfig cfg = new FtsLocationConfig();
		// The single root folder is the name sm-searcher-data after Fs.getFullPath has expanded
		// it.
		cfg.rootFolders = LineList.of(Fs.getFullPath("sm-searcher-data"));
		cfg.dbPathPattern = new FtsDbPathPattern(Str.arr("db", "?*"), 1);

		return cfg;
	}

	public FtsLogManagerConfig newFtsLogManagerConfig()
	{
		return new FtsLogManagerConfig();
	}

	public FtsServerMonitoringConfig newFtsServerMonitoringConfig()
	{
		return new FtsServerMonitoringConfig();
	}

	/**
	 * Creates a new instance of a default lucene search engine config.
	 * 
	 * @return A default lucene search engine configuration.
	 */
	public SearchEngineConfig newSearchEngineConfig()
	{
		SearchEngineConfig cfg = new SearchEngineConfig();
		cfg.textFields = new String[] { "content", "title" };
		cfg.contentField = "content";
		// shortFrag is set unconditionally, but longFrag can be null, so it is pointed at content
		// only when present.
		cfg.shortFrag.fieldName = "content";

		if (cfg.longFrag != null)
		{
			cfg.longFrag.fieldName = "content";
		}

		return cfg;
	}

	public FtsSearcherConfig newFtsSearcherConfig()
	{
		return newFtsSearcherConfig(null);
	}

	public Lucene1cParserConfig newLucene1cParserConfig()
	{
		return new Lucene1cParserConfig();
	}

	public FtsParamsOnlyFromConfig newParamsOnlyFromConfig()
	{
		return new FtsParamsOnlyFromConfig();
	}

	public FtsIndexWarmUpConfig newIndexWarmUpConfig()
	{
		return new FtsIndexWarmUpConfig();
	}

	/**
	 * A null argument falls back to newSearchEngineConfig, so the searcher always gets an engine
	 * config whose content field is content.
	 */
	public FtsSearcherConfig newFtsSearcherConfig(SearchEngineConfig searchEngineCfg)
	{
		if (searchEngineCfg == null)
		{
			searchEngineCfg = this.newSearchEngineConfig();
		}

		FtsSearcherConfig cfg = new FtsSearcherConfig();
		cfg.searchEngineCfg = searchEngineCfg;
		cfg.queryParserCfg = this.newLucene1cParserConfig();
		// The array reference is shared, not copied, so changing an element through one config
		// shows up in the other.
		cfg.queryParserCfg.textFields = cfg.searchEngineCfg.textFields;
		cfg.queryParserCfg.defaultField = cfg.searchEngineCfg.contentField;

		return cfg;
	}

	public IndexEngineConfig newIndexEngineConfig()
	{
		IndexEngineConfig cfg = new IndexEngineConfig();

		// TODO добавить настройки или не надо?
		return cfg;
	}

	public FtsIndexConfig newFtsIndexConfig(IndexEngineConfig engineConfig)
	{
		FtsIndexConfig cfg = new FtsIndexConfig();
		cfg.indexEngineCfg = engineConfig;

		return cfg;
	}
}
