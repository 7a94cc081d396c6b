/*
 * Bundles the top-level full-text-search settings sections and builds each of them from a
 * FtsDefaultConfigs source. It also assembles the per-database config from the index, searcher and
 * warm-up sections.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsConfigs extends SimpleConfig<FtsConfigs> {

  @NotNull
  public FtsLocationConfig location;

  @NotNull
  public FtsLogManagerConfig logConfig;

  @NotNull
  public FtsDatabaseConfig dbConfig;

  @NotNull
  public FtsParamsOnlyFromConfig onlyFromConfig;

  @NotNull
  public FtsIndexWarmUpConfig warmUpConfig;

  @NotNull
  public FtsServerMonitoringConfig monitoringConfig;

  public FtsConfigs(FtsDefaultConfigs cfg) {
    location = cfg.newFtsLocationConfig();
    onlyFromConfig = cfg.newParamsOnlyFromConfig();
    warmUpConfig = cfg.newIndexWarmUpConfig();
    logConfig = cfg.newFtsLogManagerConfig();
    monitoringConfig = cfg.newFtsServerMonitoringConfig();

    FtsSearcherConfig searcherCfg = cfg.newFtsSearcherConfig();
    IndexEngineConfig engineCfg = cfg.newIndexEngineConfig();
    FtsIndexConfig indexCfg = cfg.newFtsIndexConfig(engineCfg);
    indexCfg.indexEngineCfg = cfg.newIndexEngineConfig();

    dbConfig = new FtsDatabaseConfig();
    dbConfig.indexConfig = indexCfg;
    dbConfig.searcherConfig = searcherCfg;
    // The same warm-up object is placed in both warmUpConfig and dbConfig.warmUpConfig, so after
    // construction a change made through either field is seen through the other.
    dbConfig.warmUpConfig = warmUpConfig;
  }

  @Override
  public FtsConfigs clone() {
    // Only logConfig and dbConfig are re-cloned here; location, onlyFromConfig, warmUpConfig and
    // monitoringConfig stay exactly as super.clone() produced them.
    FtsConfigs cfg = super.clone();
    cfg.logConfig = cfg.logConfig.clone();
    cfg.dbConfig = cfg.dbConfig.clone();
    return cfg;
  }
}
