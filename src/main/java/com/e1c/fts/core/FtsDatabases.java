/*
 * Keeps the registry of loaded full-text databases keyed by source id, and creates, recreates and
 * removes them on request. The constructor loads each database the storage lists and starts a
 * daemon timer that calls onNextCheckState every minute. Each pass either cleans up log files or
 * asks the merge manager for a preferred database. It then walks the databases to finish
 * reindexing, possibly start an implicit force merge, toggle read mode and warm up. close stops
 * the timer, waits for a running pass and closes every database. After that, getDatabase,
 * createDatabase and removeDb throw through checkClosed.
 */
package com.e1c.fts.core;

import com.e1c.base.Explicit;
import com.e1c.base.KeyValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.base.funcs.Function;
import com.e1c.base.time.Duration;
import com.e1c.core.MayClose;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.MapTools;
import com.e1c.core.collection.ReadList;
import com.e1c.core.collection.ReadSet;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.SimpleCancellationHandle;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.tests.TestTools;
import com.e1c.core.text.Msg;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDatabaseProcessing;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsDbOutgoingCommands;
import com.e1c.fts.api.core.IFtsDbReindexManager;
import com.e1c.fts.api.core.IFtsDbWarmUp;
import com.e1c.fts.api.core.IFtsReadModeToggle;
import com.e1c.fts.api.core.IFtsServerMergeManager;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDatabaseLockedException;
import com.e1c.fts.api.exception.FtsDatabasesClosedException;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.meta.Nullable;

import java.io.Closeable;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class FtsDatabases implements IFtsDatabases, IFtsDbOutgoingCommands, Closeable {

  /**
   * compute on a ConcurrentHashMap runs atomically per key, so a createDatabase and a removeDb for
   * the same source id cannot interleave.
   */
  protected final Map<String, IFtsDatabase> databases = new ConcurrentHashMap<String, IFtsDatabase>();

  protected final FtsConfigs configs;

  protected final FtsRootDependencies deps;

  protected final IFtsServerMergeManager mergeManager;

  /**
   * Holds the one database the merge manager chose for the current timer pass. It is reset to null
   * when the pass ends, so only that database may start an implicit force merge.
   */
  protected volatile IFtsDatabase readyToForceMerge = null;

  protected final Logger log;

  protected final FtsServerMonitoring monitoring;

  /**
   * Volatile because the timer thread and caller threads read it without a common lock.
   */
  protected volatile boolean closed = false;

  protected final Timer timer = new Timer("FtsDatabases main timer", true);

  protected NextCheckStateTask timerTask = new NextCheckStateTask();

  public FtsDatabases(FtsConfigs configs, FtsRootDependencies deps) {
    this.configs = Objects.requireNonNull(configs);
    this.deps = Objects.requireNonNull(deps);
    this.log = deps.logManager.get().getCommonLog();
    this.mergeManager = deps.depsFactory.createServerMergeManager(this);

    this.monitoring = new FtsServerMonitoring(configs.monitoringConfig, log);

    IReadList<String> dbs = deps.storage.get().getDbNames();
    log.info(() -> Str.concat("Databases start loading. Db count: ",
      dbs.knownSize(),
      ", Db names: (", Str.join(", ", dbs), ")"));
    for (int i = 0; i < dbs.knownSize(); i++) {
      String dbName = dbs.get(i);

      IFtsDbFilesInfo dbStruct = deps.storage.get().getDatabaseInfo(dbName);
      IFtsDatabase db = deps.dbFactory.get().createFtsDatabase(dbStruct, this);
      // The database is registered before its index names are read for the log message below,
      // which shows at most 50 of them.
      databases.put(dbName, db);

      IReadList<String> indices = db.getIndexNames();
      log.info(() -> Str.concat("Found database: ", db.getSourceId(),
        ", Db folder: ", db.getDbFoldersInfo().getDbFolder(),
        ", Indices count: ", indices.knownSize(),
        ", Some index names: ", Str.join(", ", Flow.of(indices).take(50)
          .reduce())));
    }
    log.info(() -> "All databases loaded. Db count: " + databases.size());

    // 60 * 1000 = 60000 ms, so the first check runs one minute after construction and then once a
    // minute.
    long taskDelay = 60 * 1000L;
    timer.schedule(timerTask, taskDelay, taskDelay);
  }

  @Override
  public void removeAllLogs(String dbName) {
    if (deps.logManager.get().removeAllLogFiles(dbName))
      log.info("All log files has been removed for database. dbName: " + dbName);
  }

  @Override
  public void closeLinkedResources(String dbName) {
    deps.logManager.get().closeDbLoggers(dbName, name -> {
    });
  }

  public IReadSet<String> getDbNames() {
    return ReadSet.of(databases.keySet());
  }

  @Override
  public IFtsDatabase getDatabase(String sourceId) throws FtsSourceNotFoundException {
    if (Str.isEmpty(sourceId)) throw new FtsSourceNotFoundException("<empty>");
    checkClosed();
    IFtsDatabase db = databases.get(sourceId);
    if (db == null) throw new FtsSourceNotFoundException(sourceId);
    return db;
  }

  @Override
  public ILineList<IFtsDatabase> getAllDatabases() {
    LineList<IFtsDatabase> list = new LineList<IFtsDatabase>(databases.size());
    // Iteration over a ConcurrentHashMap is weakly consistent, so the list reflects the databases
    // seen during the walk, not a locked snapshot.
    databases.forEach((k, v) -> list.add(v));
    return list;
  }

  public <TOut> ILineList<TOut> getSelection(Function<IFtsDatabase, TOut> selector) {
    LineList<TOut> list = new LineList<TOut>(databases.size());
    // Null results are dropped: a selector that returns null for two of five databases yields a
    // list of three. An exception from the selector is wrapped and ends the walk.
    databases.forEach((k, v) -> {
      try {
        TOut data = selector.apply(v);
        if (data != null) list.add(data);
      } catch (Exception e) {
        throw ErrorTools.smartWrap(e);
      }
    });
    return list;
  }

  @Override
  public MaybeNew<IFtsDatabase> createDatabase(FtsDbInitParams initParams) throws FtsFreeSpaceNotEnoughException {
    checkClosed();
    FtsDbInitParams params = checkDbInitParams(initParams);

    // The holder is created outside compute so the lambda can set isNew; obj is filled from
    // compute's return value.
    MaybeNew<IFtsDatabase> db = new MaybeNew<IFtsDatabase>(null, false);

    log.info("Request to create database. Db: " + params.sourceId
      + ", locale: " + Str.toString(params.locale) + ", tokenizer: " + params.tokenizer);

    // The whole decision runs inside compute for this key, so a concurrent create or remove of the
    // same source waits for it.
    db.obj = databases.compute(params.sourceId, (id, registeredDb) -> {
      // 1. Already registered
      if (registeredDb != null) {
        // Waits up to 5 * 60 * 1000 = 300000 ms. If processing has not finished by then, the
        // registered database is kept and the result stays "not new".
        if (!waitForCompletionProcessing(registeredDb, 5 * 60 * 1000))
          return registeredDb;

        // Only a registered database that is empty is thrown away and recreated.
        if (!registeredDb.isEmpty())
          return registeredDb; // This registered db was not empty

        registeredDb = recreateDatabase(params, registeredDb);
        db.isNew = true;
        return registeredDb;
      }

      // 2. Create new unregistered
      MaybeNew<IFtsDbFilesInfo> dbInfo = deps.storage.get().createDatabase(params);
      db.isNew = dbInfo.isNew;
      IFtsDatabase newDbObject = deps.dbFactory.get().createFtsDatabase(dbInfo.obj, this);

      if (newDbObject.isEmpty() && !dbInfo.isNew) {
        newDbObject = recreateDatabase(params, newDbObject);
        db.isNew = true;
      }

      return newDbObject;
    });

    if (db.isNew)
      log.info(() -> Str.concat("New source '", params.sourceId, "' registered."));
    else
      log.warning(() -> Str.concat("This source '", params.sourceId, "' has been already registered."));

    return db;
  }

  protected boolean waitForCompletionProcessing(IFtsDatabase db, int timeoutMillis) {
    if (db instanceof IFtsDatabaseProcessing)
      return ((IFtsDatabaseProcessing) db).waitForCompletionProcessing(timeoutMillis);
    return true;
  }

  /**
   * The old database is closed first. A close failure is logged, marked as logged and rethrown
   * before any storage is touched. Then its log files are removed, the empty database is removed
   * from storage, and fresh storage and a new database object are created.
   */
  protected IFtsDatabase recreateDatabase(FtsDbInitParams params, IFtsDatabase db) {
    if (db instanceof AutoCloseable) {
      try {
        ((AutoCloseable) db).close();
        log.info(() -> "Empty database closed. Db: " + db.getDbName());
      } catch (Exception ex) {
        log.severe(() -> "Close database failed. Db: "
          + db.getDbName()
          + ", Details: " + ErrorTools.makeDetailedText(ex));
        throw (RuntimeException) ErrorTools.setLoggedException(ErrorTools.smartWrap(ex));
      }
    }

    // try remove exists not used log files for database
    if (deps.logManager.get().removeAllLogFiles(db.getDbName()))
      log.info("All log files has been removed for database. dbName: " + db.getDbName());

    ActionRepeater repeater = new ActionRepeater(10, 1000, 2000, 3000);
    // The action returns true even when removeEmptyDatabase reports nothing removed; only the
    // removal itself is logged.
    repeater.runtimeRepeat(() -> {
        if (deps.storage.get().removeEmptyDatabase(params.sourceId))
          log.info(() -> "Empty database removed. Db: " + params.sourceId);
        return true;
      },
      (ex, failedAttempt) -> {
        log.severe(() -> "Can not remove empty database."
          + " Attempt: " + failedAttempt
          + ", Db: " + params.sourceId
          + ", Error: " + ErrorTools.makeShortText(ex));
        return true;
      }
    );

    MaybeNew<IFtsDbFilesInfo> dbInfo = deps.storage.get().createDatabase(params);
    return deps.dbFactory.get().createFtsDatabase(dbInfo.obj, this);
  }

  /**
   * Applies configuration restrictions.
   */
  protected FtsDbInitParams checkDbInitParams(FtsDbInitParams initParams) {
    FtsDbInitParams params = initParams;

    if (Str.isEmpty(params.sourceId))
      throw new IllegalArgumentException("The argument 'sourceId' can not be null or empty.");

    // When the default language may come only from config, a caller-supplied locale is dropped
    // with a warning. The params are cloned first, so the caller's object keeps its locale.
    if (configs.onlyFromConfig.FtsIndexConfig_defaultLanguage
      && params.locale != null) {
      log.warning(Msg.make(
        "Parameter FtsDbInitParams.locale({0}) has been ignored"
          + " for database '{1}'.",
        params.locale.toString(), params.sourceId));
      params = params.clone();
      params.locale = null;
    }

    return params;
  }

  public void removeDb(String sourceId) {
    if (Str.isEmpty(sourceId)) throw new FtsSourceNotFoundException("<empty>");
    checkClosed();

    // Returning null removes the mapping. Only IFtsDatabaseAdmin databases get clearDb with
    // ClearLogs; others are just dropped. An unknown id finds nothing and is silently ignored,
    // unlike in getDatabase.
    databases.compute(sourceId, (k, v) -> {
      if (v instanceof IFtsDatabaseAdmin)
        ((IFtsDatabaseAdmin) v).clearDb(IFtsDatabaseAdmin.ClearDbFlags.ClearLogs);
      return null;
    });
  }

  protected void onNextCheckState() {
    if (closed) {
      closeTimer();
      return; // Server closed
    }

    // log params
    monitoring.logParams();

    long currentTime = System.currentTimeMillis();

    // first priority actions: work with logs
    IFtsLogManager logManager = deps.logManager.get();
    // Due log cleanup takes the whole pass, so no database work happens in that minute.
    if (logManager.isTimeToCleanUpLogFiles(currentTime)) {
      logManager.cleanUpLogFiles();
      return;
    }

    // Installed by NextCheckStateTask.run; it is null when called on another thread. Once
    // cancellation is requested, the remaining databases are skipped.
    ICancellationHandle cancel = ThreadTools.getCancellationHandle();

    try {
      // At most one database is chosen per pass, and the finally block clears it so no stale
      // choice carries into the next pass.
      setReadyToForceMerge(mergeManager.findPreferredDb(currentTime));

      // log files has been processed, now work with each db in one thread
      databases.forEach((name, db) -> {
        if (cancel != null && cancel.isCancelRequested()) return;

        onNextCheckState(db, cancel);
      });
    } finally {
      setReadyToForceMerge(null);
    }

  }

  protected void onNextCheckState(IFtsDatabase db, @Nullable ICancellationHandle cancel) {
    try {
      if (db.isNotLoaded()) return;

      IReadList<String> alreadyInMerge = ReadList.empty();

      // check current merge process is finished
      IFtsDbReindexManager reindexManager = db.getService(IFtsDbReindexManager.class);
      // The returned names are indices still being merged, and they are kept out of any force
      // merge started below.
      if (reindexManager != null)
        alreadyInMerge = reindexManager.tryFinishReindexing();

      // start force merge for principal db, if it is time
      if (isReadyToForceMerge(db)) {
        IFtsDbMergeManager mergeManager = db.getService(IFtsDbMergeManager.class);
        if (mergeManager != null) {
          boolean started = false;
          if (alreadyInMerge.isEmpty()) {
            started = mergeManager.forceMerge(Explicit.No);
          } else
          {
            // For example, with indices a, b and c where b is still merging, only a and c are
            // force merged.
            FtsIndexFilter filter = FtsIndexFilter.exclude(alreadyInMerge);
            started = mergeManager.forceMerge(Explicit.No,
              db.getIndexNames(filter));
          }
          if (started) {
            log.info(() -> "Implicit forceMerge started. Db: " + db.getDbName());
            // A started force merge ends this database's work for the pass; read mode and warm-up
            // wait for a later pass.
            return;
          }
        }
      }

      // switch to read mode
      IFtsReadModeToggle readModeToggle = db.getService(IFtsReadModeToggle.class);
      if (readModeToggle != null)
        readModeToggle.tryToggleToReadMode(cancel);

      // index and searcher warm up
      IFtsDbWarmUp warmUp = db.getService(IFtsDbWarmUp.class);
      if (warmUp != null)
        warmUp.tryWarmUp(cancel);

    } catch (CancellationException | FtsDatabaseLockedException | FtsDatabaseClosedException ex) {
      // Do not log this exception
    } catch (Exception ex) {
      log.severe(() -> "Function onNextCheckState() failed. Db: "
        + db.getDbName() + "\r\n Details: " + ErrorTools.makeDetailedText(ex));
    }
  }

  protected void setReadyToForceMerge(IFtsDatabase db) {
    this.readyToForceMerge = db;
  }

  protected boolean isReadyToForceMerge(IFtsDatabase db) {
    // Identity comparison; ConcurrentHashMap values are never null, so the null set between passes
    // matches no database.
    return this.readyToForceMerge == db;
  }

  @Override
  public synchronized void close() {
    if (closed) return;

    // The timer is stopped and any running pass is awaited before closed is set and the databases
    // are closed.
    closeTimer();
    closed = true;

    log.info(() -> Str.concat("Start closing all databases",
      ". Db count: ", databases.size(),
      ". Db names: ", Str.join(", ", databases.keySet())));

    LineList<Map.Entry<String, Exception>> errors = new LineList<Map.Entry<String, Exception>>();
    Duration closeTime = TestTools.calcExecution(() -> {
      LineList<Map.Entry<String, IFtsDatabase>> dbs = MapTools.removeAll(databases);
      for (Map.Entry<String, IFtsDatabase> db : dbs) {
        // Each database is closed on its own. A failure is recorded with its unwrapped cause and
        // logged, and closing continues with the rest.
        try {
          MayClose.closeOne(db.getValue());
        } catch (Exception e) {
          Exception ex = ErrorTools.unwrapDeep(e);
          errors.add(KeyValue.of(db.getKey(), ex));

          log.severe(() -> Str.concat("Database closing failed", ". Db: ", db.getKey(),
            ", ErrorType: ", ex.getClass().getSimpleName(),
            ", ErrorMsg: ", ex.getMessage(),
            "\r\n Details: ",
            ErrorTools.makeDetailedText(ex)));
        }
      }
    });

    log.info(() -> Str.concat("All databases closed.", " Closing time: ", closeTime,
      " Errors during closing: ", errors.size()));
  }

  protected void closeTimer() {
    // Cancelling the handle first makes a pending run return at once and lets a running pass skip
    // the remaining databases. Purge and cancel then stop new runs, and the wait covers a pass
    // already inside onNextCheckState.
    timerTask.cancellationHandle.cancel();
    timer.purge();
    timer.cancel();
    timerTask.waitForCompleted();
  }

  protected final void checkClosed() {
    if (closed)
      throw new FtsDatabasesClosedException();
  }

  protected class NextCheckStateTask extends TimerTask {

    protected volatile boolean taskStarted = false;

    protected ICancellationHandle cancellationHandle =
      new SimpleCancellationHandle();

    @Override
    public void run() {
      // waitForCompleted holds this same monitor while it polls, so no run can get past this check
      // during the wait. Once the handle is cancelled, a run returns here without working.
      synchronized (this) {
        if (cancellationHandle.isCancelRequested()) return;
        this.taskStarted = true;
      }
      try {
        // The handle is made visible to onNextCheckState through ThreadTools.getCancellationHandle
        // and cleared in finally so it does not leak to other timer work.
        ThreadTools.setCancellationHandle(cancellationHandle);
        FtsDatabases.this.onNextCheckState();
      } finally {
        taskStarted = false;
        ThreadTools.setCancellationHandle(null);
      }
    }

    public ICancellationHandle cancellationHandle() {
      return cancellationHandle;
    }

    public void waitForCompleted() {
      synchronized (this) {
        // Polls every 10 ms while a pass is running, and stops waiting as soon as
        // ThreadSleep.silent returns false.
        while (taskStarted)
          if (!ThreadSleep.silent(10))
            break;
      }
    }
  }

}
