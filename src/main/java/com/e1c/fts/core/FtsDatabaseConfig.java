/*
 * Holds the per-database settings: index, searcher, optional merge and warm-up sections, and an
 * index preload flag. Clone deep-copies the nested sections.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;

public class FtsDatabaseConfig extends SimpleConfig<FtsDatabaseConfig> {

  @NotNull
  public FtsIndexConfig indexConfig = new FtsIndexConfig();

  @NotNull
  public FtsSearcherConfig searcherConfig = new FtsSearcherConfig();

  @Nullable
  public FtsDbMergeManagerConfig mergeConfig = new FtsDbMergeManagerConfig();

  /**
   * Can be inited into null for automatic warmUp disabled.
   */
  public FtsIndexWarmUpConfig warmUpConfig = new FtsIndexWarmUpConfig();

  public boolean preloadIndices = true;

  @Override
  public FtsDatabaseConfig clone() {
    FtsDatabaseConfig cfg = super.clone();
    cfg.indexConfig = cfg.indexConfig.clone();
    cfg.searcherConfig = cfg.searcherConfig.clone();
    // mergeConfig and warmUpConfig may be null, so they are cloned only when present. indexConfig
    // and searcherConfig are dereferenced unconditionally and must be set.
    if (cfg.mergeConfig != null) cfg.mergeConfig = cfg.mergeConfig.clone();
    if (cfg.warmUpConfig != null) cfg.warmUpConfig = cfg.warmUpConfig.clone();
    return cfg;
  }
}
