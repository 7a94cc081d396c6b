/*
 * Coordinates one full-text database: the constructor clones the config, builds the analyzer map
 * and one shared Lucene factory, then uses them to wire the index factory, the searcher, the
 * optional merge manager, read-mode toggle, warm-up and reindex manager, and may open every known
 * index last. Open index objects live in `indices` and are created lazily by name through
 * getOrCreateIndex or getExistingIndex, while the name manager tracks which names exist.
 * `processing` marks indices that are being removed or closed, and those names cannot be opened
 * until the entry ends. Public calls first pass ensureOpen and usually ensureUnlocked. `closed` is
 * set at the start of close, and `locked` is set only while clearDb runs.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.BoxedLong;
import com.e1c.base.BoxedValue;
import com.e1c.base.Flags;
import com.e1c.base.KeyValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.funcs.BooleanSupplier;
import com.e1c.base.locale.LangCode;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.Lazy;
import com.e1c.core.MayClose;
import com.e1c.core.collection.En;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.MapTools;
import com.e1c.core.collection.MappedReadList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.CallableTask;
import com.e1c.core.concurrent.ProgressiveWait;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.tests.TestTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDatabaseProcessing;
import com.e1c.fts.api.core.IFtsDatabaseSchemas;
import com.e1c.fts.api.core.IFtsDatabaseTimings;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsDbOutgoingCommands;
import com.e1c.fts.api.core.IFtsDbReindexInfo;
import com.e1c.fts.api.core.IFtsDbReindexManager;
import com.e1c.fts.api.core.IFtsDbWarmUp;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexEvents;
import com.e1c.fts.api.core.IFtsIndexFactory;
import com.e1c.fts.api.core.IFtsIndexMerger;
import com.e1c.fts.api.core.IFtsIndexNameManager;
import com.e1c.fts.api.core.IFtsIndexProcessingInfo;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.core.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.IFtsProcessingInfo;
import com.e1c.fts.api.core.IFtsReadModeToggle;
import com.e1c.fts.api.exception.FtsDatabaseClosedException;
import com.e1c.fts.api.exception.FtsDatabaseLockedException;
import com.e1c.fts.api.exception.FtsIndexLockedException;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.search.IFtsSearchTimings;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.storage.FtsParamsToBackup;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.changes.FtsDbChangeLog;
import com.e1c.fts.storage.FtsDbInfoFile;
import com.e1c.fts.storage.FtsFreeSpaceChecker;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.meta.Fast;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** 
 * Общий доступ к выполнению поиска, построению и обновлению текстовых индексов.
 * Поддерживает коллекцию {@link IFtsIndex индексов}.
*/
@Threadsafe
public class FtsDatabase implements IFtsDatabase, IFtsDatabaseProcessing, IFtsDatabaseAdmin, IFtsDatabaseTimings,
    IFtsDbReindexInfo, IFtsIndexEvents, Closeable 
{
    // ---------------- common fields

    protected final Supplier<IFtsDbLoggers> dbLogs;
    /**
     * Holds the database name from dbFilesInfo; getSourceId and getDbName both return it, and it
     * keys the logger lookup and the closed and locked exceptions.
     */
    protected final String sourceId;

    // ---------------- dependencies
        
    protected final FtsDatabaseDependencies deps;

    // ---------------- configuration and environment

    protected final FtsDatabaseConfig cfg;
    protected final IFtsDbFilesInfo dbFilesInfo;
    protected final IFtsIndexFactory indexFactory;
    protected final IFtsDatabaseSchemas schemas;
    /**
     * Not final, but only the constructor assigns it here; it is shared with every index through
     * FtsIndexParams.
     */
    protected IFtsFreeSpaceChecker freeSpaceChecker;

    // ---------------- states and inner components

    protected final IFtsIndexNameManager nameMngr;
    /**
     * Open index objects by name. getOrCreateIndex adds them. removeIndexInternal, onIndexBlocked
     * and close take them out. An empty map is what isNotLoaded reports, even when index names
     * exist on disk.
     */
    protected final ConcurrentMap<String, IFtsIndex> indices = new ConcurrentHashMap<>();
    /**
     * At most one entry per index name, holding an IndexRemoving or IndexClosing record. While an
     * entry exists, getOrCreateIndex waits and then refuses to open that name. endProcessing
     * removes an entry only when its exact class matches.
     */
    protected final ConcurrentMap<String, IFtsProcessingInfo> processing = new ConcurrentHashMap<>();
    protected final IFtsSearcher searcher;

    /**
     * Volatile so ensureOpen sees the flag set by close at once from any thread; close resets it
     * if closing throws.
     */
    protected volatile boolean closed = false;
    /**
     * Set only for the duration of clearDb. ensureUnlocked waits on it, and getService and
     * getDbForOneMergeOperation return null while it is set.
     */
    protected volatile boolean locked = false;
    /**
     * Maximum wait in ensureUnlocked before it throws FtsDatabaseLockedException.
     */
    protected int lockTimeoutMillis = 10000;
    protected FtsDbInfoFile dbInfoFile;

    protected final IAnalyzerMap analyzerMap;

    /**
     * Сведения о заданиях на объединение сегментов.
     */
    @Nullable
    protected IFtsDbMergeManager mergeManager;

    /**
     * Despite the annotation, the constructor always assigns a manager here.
     */
    @Nullable
    protected IFtsDbReindexManager reindexManager;

    /**
     * Built with the warm-up idle time and returned by getService for IFtsReadModeToggle.
     */
    protected final FtsReadModeToggle readModeToggle;
    protected final IFtsDbWarmUp warmUp;
    /**
     * Captured as the last step of construction, after indices are preloaded.
     */
    protected final long databaseInitTimePoint;

    /**
     * Used after clearDb and close to release resources linked to this database name, and by
     * clearDb to remove logs.
     */
    protected IFtsDbOutgoingCommands commands;
    /**
     * One change log for the whole database, handed to every index through FtsIndexParams and
     * closed in close.
     */
    protected final FtsDbChangeLog changeLog;
    
    // ---------------- construction and close

    public FtsDatabase(
        FtsDbInfoFile dbInfoFile,
        IFtsDbFilesInfo dbFilesInfo,
        IFtsDbOutgoingCommands commands,
        FtsDatabaseConfig cfg,
        FtsDatabaseDependencies deps) 
    {
        // The parameter is reassigned to the copy, so every later use in the constructor,
        // including the stemming toggle, works on this database's own config object.
        cfg = cfg.clone();
        this.cfg = cfg;
        this.deps = Objects.requireNonNull(deps);
        this.dbInfoFile = Objects.requireNonNull(dbInfoFile);
        this.commands = Objects.requireNonNull(commands);
        // dbFilesInfo has no null check, but it is dereferenced here, so a null argument fails
        // with NullPointerException.
        sourceId = dbFilesInfo.getDbName();
        this.dbFilesInfo = dbFilesInfo; 
        // Seeds the set of known index names from the names that dbFilesInfo reports.
        // getExistingIndex relies on this set to open indices that are not yet loaded.
        nameMngr = new FtsIndexNameManager(this.dbFilesInfo.getIndexNames());
        // Loggers are resolved on the first get, not during construction.
        dbLogs = Lazy.of(() -> deps.ftsLogManager.get().getDbLoggers(sourceId));
        schemas = new DatabaseSchemas();

        // настройки анализаторов и парсеров
        analyzerMap = this.deps.analyzerMapFactory.get().createAnalyzerMap(dbInfoFile.tokenizer,
            getDefaultLanguageForIndexing(dbInfoFile, cfg.indexConfig),
            getDefaultLanguageForQuery(dbInfoFile, cfg.searcherConfig));
        // Must run after analyzerMap exists because it reads the stem-indexing language, and
        // before the searcher is created from cfg.searcherConfig.
        toggleStemmingAsWildcard(cfg);
        
        // проверка свободного места
        freeSpaceChecker = new FtsFreeSpaceChecker(this.dbFilesInfo.getDbFolders().getIndicesFolder());
        
        // общие для всей БД поисковые компоненты
        FtsDepsFactory df = deps.rootDeps.depsFactory;
        // A single Lucene factory is shared by the index factory, the index tools and the
        // searcher.
        ILuceneIndexFactory luceneFactory = df.createLuceneIndexFactory(
            analyzerMap, deps.parallelSearch.get(), dbLogs.get().getDbLogger());
        
        // The change log lives in the "changes" subfolder of the database folder.
        changeLog = new FtsDbChangeLog(Fn.buildPath(this.dbFilesInfo.getDbFolders().getDbFolder(), "changes"), null);

        // создание индексов
        FtsIndexParams ip = new FtsIndexParams();
        ip.changeLog = changeLog;
        ip.analyzerMap = analyzerMap;
        ip.cfg = cfg.indexConfig;
        ip.deps = deps.indexDeps;
        ip.freeSpaceChecker = freeSpaceChecker;
        // Indices report blocking and reindex completion back to this object through
        // onIndexBlocked and onReindexFinished.
        ip.indexEvents = this; 
        ip.luceneIndexFactory = luceneFactory;
        ip.searchFactory = df.createSearchToolsFactory(cfg.searcherConfig.searchEngineCfg);
        ip.indexToolsFactory = df.createFtsIndexToolsFactory(luceneFactory, deps.rootDeps);
        indexFactory = deps.indexFactory.get().createIndexFactory(ip);

        // создание поискового сервиса
        searcher = deps.searcherFactory.get().createFtsSearcher(analyzerMap, luceneFactory, cfg.searcherConfig);
 
        // планировщик объединения сегментов
        if(cfg.mergeConfig != null) 
            mergeManager = df.createDbMergeManager(this::getDbForOneMergeOperation, cfg.mergeConfig, deps.rootDeps);
        else 
            mergeManager = null;

        // Assigned after the merge manager. preloadIndices later calls getExistingIndex, which
        // needs nameMngr, indexFactory and the flags to be ready.
        readModeToggle = new FtsReadModeToggle(this, this.cfg.warmUpConfig.idleTime);
        warmUp = new FtsDbWarmUp(this, cfg.warmUpConfig);
        reindexManager = new FtsDbReindexManager(this);
        // Runs only after every component above is in place, because opening an index goes through
        // the full getOrCreateIndex path.
        preloadIndices();
        logConfig();
        databaseInitTimePoint = System.currentTimeMillis();
    }

    /**
     * Writes the chosen indexing and query languages, and whether read mode is allowed, to the
     * database log.
     */
    protected void logConfig() {
        ILightLog log = dbLogs.get().getDbLogger();
        log.info(() -> " Language for indexing: " + analyzerMap.getDefaultLanguage(AnalyzePurpose.Indexing)
            + ", Language for query: " + analyzerMap.getDefaultLanguage(AnalyzePurpose.Query));
        if(cfg.indexConfig.indexEngineCfg.allowReadMode) 
            log.info(() -> "Read mode allowed.");
        else
            log.info(() -> "Read mode denied.");        
    }

    /**
     * True when no index object has been created yet; it does not look at names on disk.
     */
    @Override
    public boolean isNotLoaded() {
        return indices.isEmpty();
    }
    
    /**
     * When cfg.preloadIndices is set, creates and opens an index object for every known name. A
     * missing name throws FtsIndexNotFoundException out of the constructor.
     */
    protected void preloadIndices() {
        if(!cfg.preloadIndices) return;
        En.forEach(getIndexNames(), name -> {
            IFtsIndex index = getExistingIndex(name);
            index.open();
        });
    }

    /**
     * Forces the parser flag to the opposite of stemming support: afterwards stemmingAsWildcard is
     * true exactly when the stem-indexing language is empty. For example, a non-empty stem
     * language with the flag true turns it to false. Returns whether the flag was changed.
     */
    protected boolean toggleStemmingAsWildcard(FtsDatabaseConfig cfg) {
        LangCode lang = analyzerMap.getDefaultLanguage(AnalyzePurpose.StemIndexing);
        // queryParserCfg is cloned before the change, so other holders of the old parser config
        // object keep their value.
        if(!lang.isEmpty() && cfg.searcherConfig.queryParserCfg.stemmingAsWildcard) {
            cfg.searcherConfig.queryParserCfg = cfg.searcherConfig.queryParserCfg.clone();
            cfg.searcherConfig.queryParserCfg.stemmingAsWildcard = false;
            getLogger().info(() -> "Parameter stemmingAsWildcard toggled to false.");
            return true;
        }
        if(lang.isEmpty() && !cfg.searcherConfig.queryParserCfg.stemmingAsWildcard) {
            cfg.searcherConfig.queryParserCfg = cfg.searcherConfig.queryParserCfg.clone();
            cfg.searcherConfig.queryParserCfg.stemmingAsWildcard = true;
            getLogger().info(() -> "Parameter stemmingAsWildcard toggled to true.");
            return true;
        }
        return false;
    }    
    
    /**
     * The locale stored in the database info file wins. With no stored locale, the index config
     * default is used. Locale.ROOT, compared by identity, means no language. Any other locale
     * gives its language code, for example a Russian-Russia locale gives "ru".
     */
    protected LangCode getDefaultLanguageForIndexing(FtsDbInfoFile dbInfo, FtsIndexConfig cfg) {
        if(dbInfo.locale == null)
            return cfg.defaultLanguage;
        if(dbInfo.locale == Locale.ROOT)
            return LangCode.Empty;
        return LangCode.of(dbInfo.locale.getLanguage());
    }

    /**
     * Same rules as the indexing language, but falls back to the searcher config default.
     */
    protected LangCode getDefaultLanguageForQuery(FtsDbInfoFile dbInfo, FtsSearcherConfig cfg) {
        if(dbInfo.locale == null)
            return cfg.defaultLanguage;
        if(dbInfo.locale == Locale.ROOT)
            return LangCode.Empty;
        return LangCode.of(dbInfo.locale.getLanguage());
    }
        
    // ---------------- files and folders support

    @Override
    public IFtsDbFoldersInfo getDbFoldersInfo() {
        return dbFilesInfo.getDbFolders();
    }

    public IFtsDbFilesInfo getDbFilesInfo() {
        return dbFilesInfo;
    }

    // ---------------- creation and removing indices
    
    @Override
    public MaybeNew<IFtsIndex> getOrCreateIndex(String indexName) { 
        // Rejects calls while the database is closed or locked, then waits up to 20000 ms, with
        // gaps of 5, 10 and 20 ms, for any remove or close on this name to end. After that it
        // throws FtsIndexLockedException.
        ensureOpen();
        ensureUnlocked();
        BooleanSupplier indexIsFree = () -> processing.get(indexName) == null;
        boolean ok = ProgressiveWait.silent(20000, indexIsFree, 5, 10, 20);
        if(!ok) throw new FtsIndexLockedException(indexName);
        // Starts marked as old. Only the creating lambda below sets isNew, so a caller that finds
        // an already-open index gets isNew false.
        MaybeNew<IFtsIndex> index = MaybeNew.asOld(null);
        // computeIfAbsent creates at most one object per name even with concurrent callers. If the
        // lambda throws, no mapping is stored.
        index.obj = indices.computeIfAbsent(indexName, k -> {
            // Checked again inside the atomic step, because a remove or close may begin between
            // the wait above and this point.
            if(processing.get(indexName) != null)
                throw new FtsIndexLockedException(indexName);
            MaybeNew<IFtsIndex> newIndex = createFtsIndexInternal(indexName);
            // Registers the name so later getExistingIndex calls and name listings include it.
            nameMngr.addName(indexName);
            // isNew comes from whether the index folders were new, not from whether the map entry
            // was new.
            index.isNew = newIndex.isNew;
            return newIndex.obj;
        });
        return index;
    }

    @Override
    public void removeIndex(String indexName) throws FtsIndexLockedException, FtsIndexNotFoundException {
        removeIndexInternal(indexName);
    }

    /**
     * Called from inside indices map update functions. It takes the index folders from dbFilesInfo
     * and builds the index object from them with the index factory.
     */
    protected MaybeNew<IFtsIndex> createFtsIndexInternal(String indexName) { // indices.compute(indexName to call from
        MaybeNew<IFtsIndex> index = MaybeNew.asOld(null);
        MaybeNew<IFtsIndexFoldersInfo> indexFolders = dbFilesInfo.getIndexFolders(indexName);
        index.obj = indexFactory.createFtsIndex(indexFolders.obj);
        index.isNew = indexFolders.isNew;
        return index;
    }

    /**
     * Remove index from db. If index doesn't exists it/it's files are created than removed
     * @param indexName
     * @throws FtsIndexLockedException
     */
    protected void removeIndexInternal(String indexName) throws FtsIndexLockedException {
        // Works without ensureUnlocked, so clearDb can call it while the database is locked.
        ensureOpen();
        BoxedValue<IFtsIndex> index = BoxedValue.of(null);
        // The update function always returns null, so any open object for this name leaves the map
        // atomically with the bookkeeping below.
        indices.compute(indexName, (key, idx) -> {
            index.value = idx;
            // A known but unopened index gets an object created just so its files can be removed.
            // Names already under processing are skipped, and the branch below resolves them.
            if(idx == null && nameMngr.contains(indexName) && !processing.containsKey(indexName))
                index.value = createFtsIndexInternal(indexName).obj;
            if(index.value != null) {
                // Throws FtsIndexLockedException if another kind of processing holds the name.
                // compute then leaves both maps unchanged.
                beginProcessing(new IndexRemoving(index.value, indexName));
                nameMngr.removeName(indexName);
            }
            return null;
        });
        // Nothing was found in the map. A removal left unfinished earlier is resumed with the
        // index it stored; any other processing type means the index is busy. With neither, the
        // method returns without doing anything.
        if(index.value == null) {
            IFtsProcessingInfo info = processing.get(indexName);
            if(info instanceof IndexRemoving) {
                index.value = ((IndexRemoving)info).getIndex();
            } else if(info != null) {
                throw new FtsIndexLockedException("The index '" + indexName 
                    + "' is locked due to processing " + info.getClass().getSimpleName());
            }
        }
        if(index.value != null) {
            // The IndexRemoving entry is dropped only after the files are removed. On failure,
            // onIndexRemoveFailed decides whether to drop it, and the error is rethrown.
            try {
                index.value.removeIndex();
                endProcessing(indexName, IndexRemoving.class);
            } catch (Throwable e) {
                onIndexRemoveFailed(indexName, e);
                throw e;
            }
        }
    }

    @Override
    public synchronized void clearDb(IFtsDatabaseAdmin.ClearDbFlags flags) {
        ensureOpen();
        locked = true;
        Logger log = deps.ftsLogManager.get().getCommonLog();
        log.info("Clear database started. dbName: " + getDbName());
        // 1000 * 60 * 30 = 1,800,000 ms. A failed removal is rethrown only after this much time
        // has passed since the first pass; before that it is logged and retried. The wait for
        // processing to drain also stops then.
        long maxTimeToClearDb = 1_000 * 60 * 30; // 30 min
        try {
            // Works on a copy, because each removal takes names out of the name manager.
            ILineList<String> idxNames = LineList.copy(getIndexNames());
            // With no known names, any removals left in processing are finished instead.
            if(idxNames.size() == 0)
                idxNames = getIndicesInProcessing(IndexRemoving.class);
            long startTime = System.currentTimeMillis();
            long elapsedTime = 0;
            // Each pass tries every name. Failures are logged and retried on the next pass until
            // the time limit, then rethrown. FtsIndexNotFoundException is ignored.
            while(idxNames.size() > 0) {
                for(String idxName : idxNames) {
                    try {
                        log.info("Remove index started. dbName: " + getDbName() + ", indexName: " + idxName);
                        removeIndexInternal(idxName);
                        log.info("Remove index finished. dbName: " + getDbName() + ", indexName: " + idxName);
                    } catch (FtsIndexNotFoundException ignored){
                    } catch (Exception ex) {
                        String details = "";
                        if(!ErrorTools.isLoggedException(ex))
                            details = ", details: " + ErrorTools.makeShortText(ex);
                        log.severe("Failed to remove index. dbName: " + getDbName() + ", indexName: " + idxName + details);
                        elapsedTime = System.currentTimeMillis() - startTime;
                        if(elapsedTime > maxTimeToClearDb) {
                            throw ex;
                        }
                    }
                }
                // если остался хвост, то попробуем повторить
                System.gc();
                ThreadSleep.silent(50);
                // A pass that left names behind starts another pass right away.
                idxNames = LineList.copy(getIndexNames());
                if(idxNames.size() > 0)
                    continue;
                // With all names gone, leftover IndexRemoving entries become the next work list.
                idxNames = getIndicesInProcessing(IndexRemoving.class);
                BooleanSupplier noProcessing = () -> processing.size() == 0;
                int[] waitGaps = new int[] {10, 10, 50, 50, 50, 100};
                // While no removal is pending and time remains, waits up to 5000 ms at a time for
                // the processing map to empty, re-reading the names after each failed wait. An
                // empty list after this loop ends the outer loop.
                while(idxNames.size() == 0 && System.currentTimeMillis() - startTime <= maxTimeToClearDb) {
                    log.info("Start waiting for any database processing finished. dbName: " + getDbName());
                    if(ProgressiveWait.wait(5000, noProcessing, waitGaps)) {
                        break;
                    }
                    idxNames = LineList.copy(getIndexNames());
                }
            }
            // Processing still running only causes warnings: one after a 1000 ms wait and another
            // after 60000 ms more. It does not fail the clear.
            if(anyInProcess() && !waitForCompletionProcessing(1_000)) {
                log.warning(() -> "Some processing is still working.");
                if(!waitForCompletionProcessing(60_000))
                    log.warning(() -> "Some processing is still working.");
            }
            commands.closeLinkedResources(getDbName());
            // Logs are removed only when the flags contain ClearLogs exactly.
            if(flags.hasExact(ClearDbFlags.ClearLogs))
                commands.removeAllLogs(getDbName());
            log.info("Clear database finished. dbName: " + getDbName());
        } finally {
            // The lock is released even when a removal error is rethrown.
            locked = false;
        }
    }

    /**
     * Logs the failure, briefly if it was already logged elsewhere. If the index folder no longer
     * exists, the removal counts as done and its IndexRemoving entry is dropped. Otherwise the
     * entry stays, so a later removeIndexInternal or clearDb resumes it.
     */
    protected void onIndexRemoveFailed(String indexName, Throwable ex) {
        ILightLog log = getLogger();
        if(ErrorTools.isLoggedException(ex))
            log.severe(() -> "Remove whole index failed. " + ErrorTools.makeShortText(ex));
        else
            log.severe(() -> "Remove whole index failed. " + ex);
        MaybeNew<IFtsIndexFoldersInfo> indexFolders = dbFilesInfo.getIndexFolders(indexName);
        String indexFolder = indexFolders.obj.getIndexFolder();
        if(!Fs.folderExists(indexFolder))
            endProcessing(indexName, IndexRemoving.class);
    }

    @Override
    public void removeRequest(FtsDocsRemove removeRequest) {
        ensureOpen();
        ensureUnlocked();
        List<String> removed = new LineList();
        List<String> notFound = new LineList();
        try {
            for(String name : removeRequest.indexNames) {
                try {
                    removeIndex(name);
                    removed.add(name);
                } catch (FtsIndexLockedException e) {
                    getLogger().warn(() -> "Can not remove index due it's locked: " + name);
                } catch (FtsIndexNotFoundException e) {
                    notFound.add(name);
                    getLogger().warn(() -> "Can not remove index due it's not found: " + name);
                }
            }
            for (FtsDocsRemove.Query query : removeRequest.queries) {
                try {
                    // May create the index object for a known but unopened name before its
                    // documents are deleted.
                    IFtsIndex idx = getExistingIndex(query.index);
                    idx.getIndexer().remove(query.query);
                } catch (FtsIndexNotFoundException e) {
                    getLogger().warn(() -> "Can not execute query due the index is not found. Query: " + query.query + ", Index: " + query.index);
                    notFound.add(query.index);
                }
            }
        } finally {
        }
    }

    // ---------------- common info and controls

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String getDbName() {
        return sourceId;
    }

    // ---------------- search support

    @Override
    public IFtsSearcher getSearcher() {
        // Every caller gets the same searcher. The fast free-space check runs on each call.
        ensureOpen();
        ensureUnlocked();
        freeSpaceChecker.checkFreeSpaceFast();
        return searcher;
    }

    // ---------------- getting indices and information about indices

    @Override
    public ILightLog getLogger() {
        return dbLogs.get().getDbLogger();
    }

    public IFtsDbLoggers getDbLoggers() {
        return dbLogs.get();
    }

    /**
     * Returns the open object when there is one. Otherwise a known name is opened through
     * getOrCreateIndex, which may wait on processing, and an unknown name throws
     * FtsIndexNotFoundException.
     */
    @Override
    public IFtsIndex getExistingIndex(String indexName) throws FtsIndexNotFoundException {
        ensureOpen();
        ensureUnlocked();
        IFtsIndex index = indices.get(indexName);
        if(index != null) return index;
        if(!nameMngr.contains(indexName))
            throw new FtsIndexNotFoundException(indexName);
        return getOrCreateIndex(indexName).obj;
    }

    @Override
    public IReadList<String> getIndexNames() {
        return getIndexNames(null);
    }

    /**
     * A null filter, as passed by getIndexNames(), goes straight to the name manager.
     */
    @Override
    public ILineList<String> getIndexNames(FtsIndexFilter filter) {
        ensureOpen();
        return nameMngr.findNames(filter);
    }

    /**
     * Counts only open objects and processing entries; index folders on disk are not considered.
     */
    @Override
    public boolean isEmpty() {
        return indices.size() == 0 && processing.size() == 0;
    }
    
    /**
     * Opens an object for every matching name. Names that disappear between the lookup and the
     * open are skipped. The local list shadows the `indices` field.
     */
    @Override
    public ILineList<IFtsIndex> getIndices(FtsIndexFilter filter) {
        ensureOpen();
        freeSpaceChecker.checkFreeSpaceFast();
        ILineList<String> names = nameMngr.findNames(filter);
        LineList<IFtsIndex> indices = new LineList<>(names.knownSize());
        for (String name : names) {
            try {
                indices.add(getExistingIndex(name));
            } catch (FtsIndexNotFoundException ignored) {
            }
        }
        return indices;
    }

    // ---------------- processing

    /** в любой фоновой или пользовательской обработке */
    public boolean anyInProcess() {
        return processing.size() > 0;
    }

    @Override
    public boolean waitForCompletionProcessing(int timeoutMillis) {
        if(!anyInProcess())
            return true;
        long startTime = System.currentTimeMillis();
        while(anyInProcess()) {
            long elapsed = System.currentTimeMillis() - startTime;
            if(elapsed > timeoutMillis)
                return false;
            ThreadSleep.cancelable(50);
        }
        return true;
    }
    
    public IFtsProcessingInfo getProcessingInfo(String idxName) {
        return processing.get(idxName);
    }
    
    // ---------------- close support 

    protected final void ensureOpen() {
        if(closed)
            throw new FtsDatabaseClosedException(sourceId);
    }

    /**
     * Waits up to lockTimeoutMillis, polling every 10 ms, for clearDb to release the lock, then
     * throws FtsDatabaseLockedException if it is still held.
     */
    protected final void ensureUnlocked() {
        if(locked) {
            ProgressiveWait.wait(lockTimeoutMillis, () -> !locked, 10);
            if(locked)
                throw new FtsDatabaseLockedException(sourceId);
        }
    }

    /** Thread safe device, might be called many times */
    @Override
    public synchronized void close() {
        // A second call, or a concurrent call after this one finishes, returns here.
        // Synchronization keeps two closes from running together.
        if(closed) return;
        closed = true; // любые пользовательские вызовы должны отклоняться
        try {
            // Waits up to 600000 ms (10 minutes) for removes and closes to end. If they do not,
            // their processing entries are discarded so closing can go on.
            long startTime = System.currentTimeMillis();
            ILightLog log = getLogger();
            log.info(() -> "Database start closing. Db name: " + getSourceId() + ", Count indices: " + indices.size());
            logProcessing(log);
            if(!waitForCompletionProcessing(600_000)) // дожидаемся завершения обработки
                processing.clear();
            LineList<Map.Entry<String, Exception>> errors = new LineList<>();
            // All index objects leave the map in one step and are marked IndexClosing, so none can
            // be reopened while they close one after another.
            LineList<Map.Entry<String, IFtsIndex>> idxs = MapTools.removeAll(indices);
            for(Map.Entry<String, IFtsIndex> idx : idxs)
                beginProcessing(new IndexClosing(idx.getValue(), idx.getKey())); 
            // single and sequential closing indices
            for(Map.Entry<String, IFtsIndex> idx : idxs) {
                try {
                    Duration t = TestTools.calcExecution(() 
                        -> MayClose.closeOne(idx.getValue()));
                    log.info(() -> "Index closed. Index: '" + idx.getKey() + "', Closing time: " + t);
                    // Only successfully closed indices lose their IndexClosing entry. Failed ones
                    // are collected for the summary log and stay marked.
                    endProcessing(idx.getKey(), IndexClosing.class);
                } catch (Exception ex) {
                    log.severe(() -> "Index closing failed. Index name: " 
                        + idx.getKey() + ", Error: " + ErrorTools.makeDetailedText(ex));
                    errors.add(KeyValue.of(idx.getKey(), ex));
                }
            }
            long closeTime = System.currentTimeMillis() - startTime;
            log.info(() -> "Database closed. Db name: " + getSourceId() + ", Closed indices: " + idxs.size()
                + ", Closing time: " + Duration.ofMillis(closeTime) 
                + ", Failed indices: " + Str.join(", ", MappedReadList.of(errors, Map.Entry<String, Exception>::getKey)));
            changeLog.close();
            commands.closeLinkedResources(getDbName());
        } catch (Throwable t) {
            // Resetting the flag lets a later close attempt run again after an error.
            closed = false;
            throw t;
        }
    }

    /**
     * Logs one warning per processing entry still present before closing waits on them.
     */
    protected void logProcessing(ILightLog log) {
        if(anyInProcess()) {
            Collection<IFtsProcessingInfo> objs = processing.values();
            for(IFtsProcessingInfo o : objs)
                log.warn(() -> "Some objects still in processing: " + o);
        }
    }

    // ---------------- virtual methods

    @Override
    public void onIndexBlocked(String indexName, Throwable cause) {
        // Removes the blocked index from the map, marks it IndexClosing and drops its name. Until
        // the background close ends, getExistingIndex reports the name as not found.
        final BoxedValue<IFtsIndex> index = BoxedValue.of(null);
        ILightLog log = getLogger();
        log.warn(() -> "The index has been blocked and will be closed. indexName: " + indexName);
        indices.compute(indexName, (key, idx) -> {
            index.value = idx;
            if(idx != null) {
                // Put directly instead of through beginProcessing, so it replaces any existing
                // processing entry for this name.
                processing.put(indexName, new IndexClosing(idx, indexName));
                nameMngr.removeName(indexName);
            }
            return null;
        });
        // The index was not open, so there is nothing to close.
        if(index.value == null) return;
        class CloseIndexTask extends CallableTask<Boolean> {
            private IFtsIndex index;

            public CloseIndexTask(IFtsIndex index) {
                super("Close index " + indexName);
                this.index = index;
            }

            @Override
            public Boolean task() throws Exception {
                log.info(() -> "Start closing index. indexName: " + indexName);
                // Close attempts go through ActionRepeater with a count of 5. Each failure is
                // logged with its attempt number before the next try.
                ActionRepeater repeater = new ActionRepeater(5);
                repeater.repeat(() -> {
                    ((Closeable)index).close();
                    return 0;                        
                }, (ex, i) -> {
                    String error = ErrorTools.makeShortText(ex);
                    log.severe(() -> "Close of the index has failed. Go to next attempt. indexName: " + indexName + " + attempt: " + i + ", details: " + error);
                    return true;
                });
                log.info(() -> "The index closed but can be reopened. indexName: " + indexName);
                // The name comes back only if the IndexClosing entry was still present. The index
                // can then be reopened lazily by name.
                if(endProcessing(indexName, IndexClosing.class))
                    nameMngr.addName(indexName);
                return true;
            }
        }
        deps.taskExecutor.get().submit(new CloseIndexTask(index.value));
    }

    /**
     * Runs in a background task: it opens the index if needed and force-merges it when it supports
     * merging, logging segment counts before and after. It then waits 500 ms and tries read mode
     * if the config allows it. Progress goes 0, 1, 10, 50, 60, 100.
     */
    @Override
    public void onReindexFinished(String indexName) {
        class MergeIndexTask extends CallableTask<Boolean> {
            public MergeIndexTask() {
                super("Merge one index " + indexName);
            }

            @Override
            public Boolean task() throws Exception {
                progress.set(0);
                // Throws FtsIndexNotFoundException, or the closed or locked exception, if the
                // index or database went away after reindexing finished.
                IFtsIndex index = getExistingIndex(indexName);
                progress.set(1);
                if(index instanceof IFtsIndexMerger) {
                    IFtsIndexMerger mergeIndex = (IFtsIndexMerger)index;
                    progress.set(10);
                    long startTime = System.currentTimeMillis();
                    int nSegBefore = getSegmentCount(index);
                    mergeIndex.forceMerge();
                    int nSegAfter = getSegmentCount(index);
                    long endTime = System.currentTimeMillis();
                    index.getLogger().info(() -> "Index merged after finish reindex. Time: "
                        + Duration.ofMillis(endTime - startTime) + ", numSegmentsBefore: " + nSegBefore + ", numSegmentsAfter: " + nSegAfter);
                    progress.set(50);
                }
                progress.set(60);
                Thread.sleep(500);
                if(cfg.indexConfig.indexEngineCfg.allowReadMode) {
                    if(!index.trySetReadMode())
                        index.getLogger().warn(() -> "Can not set read mode after finishReindex().");
                }
                progress.set(100);
                return true;
            }

            protected void viewException(Throwable ex) {
                // The index may be gone or the database closed, then the database log takes it.
                IFtsIndex index = indices.get(indexName);
                ILightLog log = index != null ? index.getLogger() : getLogger();
                log.severe(() -> "Index forceMerge failed. \r\nDetails: " + ErrorTools.makeDetailedText(ex));
            }            
            
            /**
             * Indices without segment information report 0, so both logged counts read 0 for them.
             */
            protected int getSegmentCount(IFtsIndex index) { 
                if(index instanceof IFtsIndexSegmentsInfo)
                    return ((IFtsIndexSegmentsInfo)index).getSegmentCount();
                return 0;
            }
        }
        
        deps.taskExecutor.get().submit(new MergeIndexTask());
    }

    @Override
    public void onRemoveBackupFailed(FtsParamsToBackup backup) {
        // пока не используем
    }
    
    // ---------------- common methods    

    protected boolean endProcessing(String indexName, Class<?> processingType) {
        // Removes the entry only when its class equals processingType exactly, and reports whether
        // it did. For example, an IndexClosing entry ended with IndexRemoving.class stays, and the
        // result is false.
        BoxedInt ok = BoxedInt.of(0);
        processing.compute(indexName, (k, v) -> {
            if(v != null && v.getClass() == processingType) {
                ok.value = 1;
                return null;
            }
            return v;
        });
        return ok.value != 0;
    }
    
    /**
     * Collects the names whose processing entry has exactly this class; subclasses are not
     * matched.
     */
    protected LineList<String> getIndicesInProcessing(Class<?> processingType) {
        LineList<String> names = new LineList<>();
        processing.forEach((n, t) -> {
            if(t.getClass() == processingType)
                names.add(n);
        });
        return names;
    }

    /**
     * Claims a name atomically. An empty slot takes the new record, and the same record or one of
     * the same class for the same index object is accepted. Anything else throws
     * FtsIndexLockedException and leaves the map unchanged.
     */
    protected void beginProcessing(IFtsIndexProcessingInfo info) throws FtsIndexLockedException {
        processing.compute(info.getIndexName(), (name, existing) -> {
            if(existing == null)
                return info;
            if(existing instanceof IFtsIndexProcessingInfo) {
                if(existing == info)
                    return info;
                IFtsIndexProcessingInfo other = (IFtsIndexProcessingInfo)existing;
                if(other.getIndex() == info.getIndex() && other.getClass() == info.getClass())
                    return info;
            }
            throw new FtsIndexLockedException("The index '" + name + "' is locked due to processing " 
                + existing.getClass().getSimpleName());
        });
    }

    @Override
    public long databaseInitTimePoint() {
        return databaseInitTimePoint;
    }

    /**
     * Latest update time across open indices only. It is 0 when no index is open.
     */
    @Override
    public long lastUpdatedTimePoint() {
        BoxedLong lastPoint = BoxedLong.of(0);
        indices.forEach((k, v) -> {            
           long time =  v.getTimings().lastUpdatedTimePoint();
           if(time > lastPoint.value)
                lastPoint.value = time;
        });
        return lastPoint.value;
    }

    /**
     * Maximum of the last query time and every open index's last update. Going through getSearcher
     * makes it fail when the database is closed or locked, and it runs the free-space check.
     */
    public long lastActivityTimePoint() {
        IFtsSearchTimings timings = (IFtsSearchTimings)getSearcher();
        BoxedLong lastPoint = BoxedLong.of(timings.lastQueryTimePoint());
        indices.forEach((k, v) -> {            
            long time =  v.getTimings().lastUpdatedTimePoint();
            if(time > lastPoint.value)
                lastPoint.value = time;
         });
        return lastPoint.value;
    }

    /**
     * Also goes through getSearcher, so it has the same open, unlocked and free-space checks.
     */
    @Override
    public long lastQueryTimePoint() {
        return ((IFtsSearchTimings)getSearcher()).lastQueryTimePoint();
    }


    // ---------------- implementation classes

    protected static class BaseIndexProcessingInfo implements IFtsIndexProcessingInfo {
        /**
         * beginProcessing compares this field by identity to decide whether two records describe
         * the same index object.
         */
        protected final IFtsIndex index;
        protected final String indexName;

        public BaseIndexProcessingInfo(IFtsIndex index, String indexName) {
            this.index = index;
            this.indexName = indexName;
        }
        @Override
        public IFtsIndex getIndex() {
          return index;
        }
        @Override
        public String getIndexName() {
          return indexName;
        }
    }

    /**
     * Marks an index that is being closed. The class itself is the marker that endProcessing
     * matches.
     */
    protected static class IndexClosing extends BaseIndexProcessingInfo {
        public IndexClosing(IFtsIndex index, String indexName) {
            super(index, indexName);
        }
    }

    /**
     * Marks an index whose files are being removed. The stored index lets removeIndexInternal
     * resume an unfinished removal.
     */
    protected static class IndexRemoving extends BaseIndexProcessingInfo {
        public IndexRemoving(IFtsIndex index, String indexName) {
            super(index, indexName);
        }
    }

    /**
     * Compares the requested type by identity. Unknown types get null, and the merge manager is
     * null when no merge config was given.
     */
    @Fast(20)
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<?> serviceType) {
        // A locked database hands out no services, as a closed one would.
        if(locked) return null; // like closed
        if(serviceType == IFtsReadModeToggle.class)
            return (T)readModeToggle; 
        if(serviceType == IFtsDbMergeManager.class)
            return (T)mergeManager; 
        if(serviceType == IFtsDbWarmUp.class)
            return (T)warmUp; 
        if(serviceType == IFtsDatabaseTimings.class)
            return (T)this;
        if(serviceType == IFtsDbReindexInfo.class)
            return (T)this;
        if(serviceType == IFtsDbReindexManager.class)
            return (T)reindexManager;       
        
        return null;
    }

    /**
     * Lists open indexer indices that are in reindex mode, not under processing, and idle since
     * their last added documents for longer than the timeout. With currentTime 100000, lastAdded
     * 40000 and a 60 s timeout, the duration 60000 is not greater, so the index is excluded.
     */
    @Override
    public IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, Duration idleTimeout) {
        BoxedValue<LineList<IFtsIndex>> result = new BoxedValue<>(null);
        long idleTimeoutMillis = idleTimeout.toMillis();
        indices.forEach((k, v) -> {
            if(!(v instanceof IFtsIndexer)) return;
            if(getProcessingInfo(v.getIndexName()) != null) return;
            IFtsIndexer indexer = (IFtsIndexer)v;
            if(!indexer.reindexMode()) return;
            long lastAdded = v.getTimings().lastAddedDocumentsTimePoint();
            long duration = currentTime - lastAdded;
            // A zero lastAdded means no documents were added, so the index is not counted as idle.
            if(lastAdded != 0 && duration > idleTimeoutMillis) {
                if(result.value == null) 
                    result.value = new LineList<>(4);
                result.value.add(v);
            }
        });
        // The list is allocated only on the first match. Otherwise the shared empty list is
        // returned.
        return result.value != null ? result.value : ReadList.empty();
    }

    // -------------------- support for other services

    @ReturnNull
    protected IFtsDatabase getDbForOneMergeOperation() {
        // Null tells the merge manager to skip this database while it is closed or locked.
        if(closed) return null;
        if(locked) return null;
        return this;
    }
    
    // -------------------- local classes / inner classes

    protected class DatabaseSchemas implements IFtsDatabaseSchemas {
        /**
         * Looks only at open indices and returns null for one that is not loaded, without opening
         * it.
         */
        public IFtsDocSchema getSchema(IFtsSchemaId id) {
            IFtsIndex index = indices.get(id.getIndexName());
            if(index == null) return null;
            return index.getSchemas().getSchema(id.getSchemaVersion());
        }
    
        /**
         * Unlike getSchema, this opens or creates the index, with all the checks and waits of
         * getOrCreateIndex.
         */
        public IFtsIndexSchemas getIndexSchemas(String indexName) {
            MaybeNew<IFtsIndex> index = getOrCreateIndex(indexName);
            return index.obj.getSchemas();
        }
    
        public boolean inMemoryOnly() {
          return false;
        }

        /**
         * Covers only indices that are open at the time of the call.
         */
        public Enumeration<IFtsIndexSchemas> getAllSchemas() {
            return Flow.of(indices.values()).map(idx -> idx.getSchemas()).reduce();
        }
    }

}
