/*
 * Groups the services a full-text database needs, most of them as suppliers resolved on use, so
 * they can be copied and released as one unit.
 */
package com.e1c.fts.core;

import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.MayClose;
import com.e1c.fts.api.log.IFtsLogManager;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public class FtsDatabaseDependencies extends SimpleDependencies<FtsDatabaseDependencies> {

  public FtsIndexDependencies indexDeps;

  public FtsSearcherDependencies searcherDeps;

  public FtsRootDependencies rootDeps;

  public Supplier<FtsIndexFactory> indexFactory;

  public Supplier<FtsSearcherFactory> searcherFactory;

  public Supplier<AnalyzerMapFactory> analyzerMapFactory;

  public Supplier<IFtsLogManager> ftsLogManager;

  public Supplier<ITaskExecutor> taskExecutor;

  public Supplier<ExecutorService> parallelSearch;

  @Override
  public FtsDatabaseDependencies clone() {
    FtsDatabaseDependencies deps = super.clone();
    // Only indexDeps and searcherDeps are re-cloned, and both must be non-null here or clone
    // fails.
    deps.indexDeps = deps.indexDeps.clone();
    deps.searcherDeps = deps.searcherDeps.clone();
    return deps;
  }

  public void close() {
    // rootDeps, analyzerMapFactory and parallelSearch are not passed to closeItems, so close
    // leaves them alone.
    MayClose.closeItems(
      indexFactory, indexDeps,
      searcherFactory, searcherDeps,
      ftsLogManager, taskExecutor
    );
  }

}
