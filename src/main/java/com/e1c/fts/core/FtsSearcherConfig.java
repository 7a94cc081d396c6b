/*
 * Holds the searcher's settings: the engine config, from which FtsSearcher reads the timeout and
 * the content and title field names, the query parser config and the default language.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.locale.LangCode;
import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsSearcherConfig extends SimpleConfig<FtsSearcherConfig> {
  public SearchEngineConfig searchEngineCfg = new SearchEngineConfig();
  public Lucene1cParserConfig queryParserCfg = new Lucene1cParserConfig();

  @NotNull
  public LangCode defaultLanguage = LangCode.Empty;

  //----------------
  @Override
  public FtsSearcherConfig clone() {
    // Both nested configs are cloned so that changes to the copy do not reach the original.
    FtsSearcherConfig cfg = super.clone();
    cfg.searchEngineCfg = cfg.searchEngineCfg.clone();
    cfg.queryParserCfg = cfg.queryParserCfg.clone();
    return cfg;
  }
}
