/*
 * Keeps a full-text index in one or two Lucene-backed IndexEngine instances and routes indexing,
 * deletion, search, merging and reindexing through them. Normally readEngine and writeEngine are
 * the same object. During reindexing, writes go to an engine over the new folder, while searches
 * stay on the active folder until that engine is empty or smaller than the new one, or until
 * finishReindex promotes the new engine. One read-write lock, removeIndexLock, guards the engines:
 * indexing, deletion, merging and segment counts take its read side, while reindex transitions,
 * read mode, close and removal take its write side. useCount records how many callers are inside.
 * Docsets are converted to Lucene documents and applied per batch in Delete, New, Update order,
 * and every written document is recorded in the change log.
 */
package com.e1c.fts.core;

import com.e1c.base.IKeyValue;
import com.e1c.base.ISharedRef;
import com.e1c.base.IndexValue;
import com.e1c.base.Maybe;
import com.e1c.base.MaybeNew;
import com.e1c.base.Opt;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.Async;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ISharedFile;
import com.e1c.base.funcs.Act;
import com.e1c.base.funcs.BooleanSupplier;
import com.e1c.base.log.ILightLog;
import com.e1c.base.log.IWrappedLogger;
import com.e1c.base.time.Duration;
import com.e1c.core.Funcs;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.ProgressiveWait;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.SharedFile;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Msg;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexMerger;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.core.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.core.IFtsIndexTimings;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsIndexClosedException;
import com.e1c.fts.api.exception.FtsIndexLockedException;
import com.e1c.fts.api.exception.FtsIndexationFailedException;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.fts.api.exception.FtsReindexException;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.fts.api.exception.FtsUpdateIndexFailedException;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.log.IFtsDbLoggersAdmin;
import com.e1c.fts.api.model.FtsBadDocument;
import com.e1c.fts.api.model.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsIndexSize;
import com.e1c.fts.api.model.FtsIndexState;
import com.e1c.fts.api.model.FtsIndexationReport;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.search.IFtsNativeSearcher;
import com.e1c.fts.api.search.ISearchQueryAdjuster;
import com.e1c.fts.api.storage.FtsParamsToBackup;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsStorageFactory;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.convert.FtsUniqueKey;
import com.e1c.fts.convert.LuceneDocConverter;
import com.e1c.fts.convert.LuceneDocConverter.ConvertBatchResults;
import com.e1c.fts.convert.LuceneDocConverter.ConvertResults;
import com.e1c.fts.convert.LuceneKeyQueryBuilder;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.query.ParsedQuery;
import com.e1c.meta.Experimental;
import com.e1c.meta.Getter;
import com.e1c.meta.Idempotent;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;

/**
 * Ability to store, update and search a searchable documents.
 */
@Threadsafe
public class FtsIndex implements IFtsIndex, IFtsIndexer,
        IFtsIndexSegmentsInfo, IFtsIndexMerger, IFtsNativeSearcher, IFtsIndexTimings, Closeable
{
    protected final ILightLog log;
    protected final FtsIndexDependencies deps;
    protected final FtsIndexConfig cfg;
    protected final IFtsIndexStorage storage;
    protected final IFtsIndexSchemas schemas;
    protected final IFtsDocsetAdjuster docsetAdjuster;
    protected final LuceneKeyQueryBuilder queryBuilder;
    protected final LuceneDocConverter luceneDocConverter;
    protected final ISearchQueryAdjuster<Query> queryAdjuster;
    protected final IFtsDocumentCache documentCache;

    /**
     * Engine behind searches, warm-up and the numAvailableDocs figure. It differs from writeEngine
     * only while a reindex has not yet handed searching over to the new folder.
     */
    protected volatile IndexEngine readEngine;
    /**
     * Target of every add, update, delete and merge. During reindexing it is the engine over the
     * new index folder.
     */
    protected volatile IndexEngine writeEngine;
    /**
     * Former read engine, kept open after switchOffSmallReadIndex moves searching onto the write
     * engine. finishReindex backs it up and closes it, and close() closes it when it is still
     * distinct from both current engines.
     */
    protected volatile IndexEngine oldEngine = null;
    /**
     * Set only in close(), while the write lock is held. checkClosed turns every later operation
     * into an FtsIndexClosedException.
     */
    protected volatile boolean closed = false;

    /**
     * Lock file shared with the storage created below. close() releases it first.
     */
    protected final ISharedFile<Object> fileLock;
    /**
     * Read side for ordinary operations, write side for engine swaps, read mode, close and
     * removeIndex. Its object monitor also serializes switchOffSmallReadIndex.
     */
    protected final IReadWriteTryLock removeIndexLock;
    /**
     * Counts callers currently inside a lock helper, getIndexSize or getIndexState. trySetReadMode
     * requires the value to be exactly its own single increment.
     */
    protected final AtomicInteger useCount = new AtomicInteger(0);

    protected final Supplier<IActionRepeater> renameIndexRepeater;
    protected final Supplier<IActionRepeater> deleteIndexRepeater;
    protected final FtsIndexParams params;
    /**
     * Documents added since the last size comparison between the two engines. It is reset to zero
     * after each comparison.
     */
    protected volatile int countDocsToSwitchOffReadIndex = 0;

    /**
     * Creates FTS index based on given params and opens the related index storage.
     * @param indexFolders index storage
     * @param params index params
     */
    public FtsIndex(IFtsIndexFoldersInfo indexFolders, FtsIndexParams params) {
        this.params = Objects.requireNonNull(params);
        this.deps = params.deps;
        this.cfg = params.cfg;
        // Each get() builds a new ActionRepeater, so separate rename or delete loops never share
        // one repeater instance.
        this.renameIndexRepeater = () -> new ActionRepeater(20, new int[]{100, 500, 1000, 1000, 2000, 2000, 3000});
        this.deleteIndexRepeater = () -> new ActionRepeater(15, new int[]{500, 1000, 2000});

        IFtsStorageFactory storageFactory = deps.storageFactory.get();
        String sourceId = indexFolders.getSourceId();
        String indexName = indexFolders.getIndexName();
        IFtsDbLoggers dbLogs = deps.logManager.get().getDbLoggers(sourceId);
        ((IFtsDbLoggersAdmin)dbLogs).addIndexLogger(indexName);
        this.log = dbLogs.getIndexLogger(indexName);

        // The factory's Object payload is never read in this class. Only the shared lock file is
        // passed on to the storage and closed later.
        this.fileLock = new SharedFile<>(indexFolders.getLockFilePath(), access -> {
            return new Object();
        });
        this.removeIndexLock = new ReadWriteLocker();

        this.queryBuilder = params.indexToolsFactory.createLuceneKeyQueryBuilder();
        this.luceneDocConverter = new LuceneDocConverter(deps.attrToFieldConverters.get(), cfg.solidDocMaxSize,
                cfg.copyTitleToContent);

        this.storage = storageFactory.createFtsIndexStorage(indexFolders, fileLock);
        this.schemas = params.indexToolsFactory.createPersistentSchemas(storage);
        this.documentCache = params.indexToolsFactory.createDocumentCache(cfg);
        // The docset adjuster and query adjuster receive this instance, so they can call back into
        // the index while it is still being constructed.
        this.docsetAdjuster = params.indexToolsFactory.createDocsetAdjuster(this);
        this.queryAdjuster = deps.queryAdjusterFactory.get().createQueryAdjuster(this);

        // The storage reports a reindex left unfinished from an earlier run, so two engines are
        // opened: writes go to the new folder and searches to the active one. If the active index
        // is empty or smaller than the new one, searching moves to the new engine at once.
        if (storage.reindexing()) {
            this.writeEngine = createIndexEngine(storage.getNewIndexFolder());
            this.readEngine = createIndexEngine(storage.getActiveIndexFolder());
            switchOffSmallReadIndex();
        } else {
            // With one shared engine, readEngine == writeEngine. reindexMode and splitMode test
            // exactly that identity.
            this.readEngine = createIndexEngine(storage.getActiveIndexFolder());
            this.writeEngine = this.readEngine;
        }
    }

    @Override public String getIndexName() {
        return storage.getIndexName();
    }

    @Override public IFtsIndexSchemas getSchemas() {
        return schemas;
    }

    public IFtsIndexFoldersInfo getIndexFolders() {
        return storage.getIndexFolders();
    }

    @Override public IFtsIndexStorage getStorage() {
        return storage;
    }

    @Getter
    @Override public ILightLog getLogger() {
        return log;
    }

    public IFtsBackupStorage getBackup() {
        return null;
    }

    @Override public IFtsIndexer getIndexer() {
        return this;
    }

    @Override public boolean startReindex() {
        // Fast path under the read lock only. A reindex that is already running is restarted by
        // emptying its write engine, and the method returns false. It returns true only when this
        // call created the new folder.
        if (storage.reindexing()) {
            log.warn(() -> "Reindex already started.");
            this.readLock();
            try {
                writeEngine.deleteAllDocuments();
            } finally {
                this.readUnlock();
            }
            return false;
        }

        // The free-space check and cache eviction run before the write lock is taken. A failing
        // eviction is only logged and does not stop the reindex.
        params.freeSpaceChecker.checkFreeSpace();
        try {
            documentCache.evictOldEntries(Duration.ofSeconds(600L));
        } catch (Throwable e) {
            log.severe("Clean documentCache failed.", e);
        }

        // The write lock keeps indexing, deletes and merges out while the engines are swapped. If
        // it cannot be obtained within reindexGetLockTimeout, a logged FtsReindexException is
        // thrown.
        if (!this.writeLock(cfg.reindexGetLockTimeout)) {
            throw logException(new FtsReindexException("Can not get lock during "
                    + Duration.ofMillis(cfg.reindexGetLockTimeout) + " to startReindex()."));
        }
        try {
            this.checkClosed();

            // Rechecked under the lock, because another thread may have started a reindex between
            // the unlocked check above and taking the lock.
            if (storage.reindexing()) {
                log.warn(() -> "Reindex already started.");
                writeEngine.deleteAllDocuments();
                return false;
            }

            // isNew tells whether the storage created the new folder in this call. An existing
            // folder is treated as a reindex already running.
            MaybeNew<String> newFolder = storage.startReindex();
            if (!newFolder.isNew) {
                log.warn(() -> "Reindex already started.");
                writeEngine.deleteAllDocuments();
                return false;
            }

            // The write engine is replaced by one over the new folder. The previous write engine
            // is closed only when it was not also serving searches. In normal mode it was, so it
            // stays as readEngine until finishReindex.
            IndexEngine oldIndex = writeEngine;
            writeEngine = createIndexEngine(newFolder.obj);
            if (oldIndex != readEngine) {
                String idxPath = oldIndex.getIndexFolderPath();
                Units.closeIndexEngine(oldIndex, log, cfg.closeIndexTimeout);
                log.info(() -> "The IndexEngine closed of index: " + idxPath);
            }

            // The new folder's engine starts with maxDoc 0, so searching switches at once only
            // when the active index also has maxDoc 0. With 500 active documents, searches stay on
            // the active index.
            switchOffSmallReadIndex();
            log.info(() -> "Reindex started.");
            return true;
        } finally {
            writeUnlock();
        }
    }

    @Override
    public boolean finishReindex(IFtsIndexer.FinishReindexFlags flags) {
        // Returns false without locking when the storage reports no reindex in progress.
        if (!storage.reindexing()) {
            return false;
        }

        if (!this.writeLock(cfg.reindexGetLockTimeout)) {
            throw logException(new FtsReindexException("Can not get lock during "
                    + Duration.ofMillis(cfg.reindexGetLockTimeout) + " to finishReindex()."));
        }
        boolean reindexFinished = false;
        try {
            this.checkClosed();

            IndexEngine oldIndex = null;
            // stopReindex promotes the write engine to readEngine. The engine to back up is
            // normally the previous read engine. If searching had already been switched (read ==
            // write), the retired engine is taken from oldEngine, which is cleared. If that is
            // also the write engine, or null, nothing is backed up.
            if (storage.stopReindex()) {
                reindexFinished = true;
                oldIndex = readEngine;
                readEngine = writeEngine;
                if (oldIndex == writeEngine) {
                    oldIndex = oldEngine;
                    oldEngine = null;
                }
                if (oldIndex == writeEngine) {
                    oldIndex = null;
                }
            }

            if (oldIndex != null) {
                // The document cache is cleared whenever an old engine is retired here, before
                // that engine is closed.
                documentCache.clear();

                // closes the old engine and backs up the active index
                FtsParamsToBackup backup = backupActiveIndex(oldIndex, this);
                if (!flags.hasExact(IFtsIndexer.FinishReindexFlags.MakeBackup)) {
                    // the backup is kept only when MakeBackup is requested
                    try {
                        removeBackup(backup);
                    } catch (Exception ex) {
                        log.info(() -> "Remove backup failed: " + backup.backupFolderPath);
                        params.indexEvents.onRemoveBackupFailed(backup);
                    }
                }
            }

            // If the storage cannot finish, the result becomes false. The engine swap done above
            // is not undone in either branch.
            if (storage.finishReindex()) {
                log.info(() -> "Reindex finished.");
            } else {
                if (storage.reindexing()){
                    reindexFinished = false;
                    log.severe(() -> "Can not finish reindexing. Is somebody started reindexing again?");
                } else {
                    reindexFinished = false;
                    log.warn(() ->"Somebody finished reindexing but not me.");
                }
            }
        }
        finally {
            writeUnlock();
        }

        // The event fires after the write lock is released, and only when both stopReindex and
        // finishReindex succeeded and an event listener is set.
        if (reindexFinished && params.indexEvents != null) {
            params.indexEvents.onReindexFinished(getIndexName());
        }
        return reindexFinished;
    }

    @Override
    public boolean trySetReadMode() {
        if (!cfg.indexEngineCfg.allowReadMode) {
            return false;
        }
        // Cheap checks without the lock. Any caller already inside the index, or a running
        // reindex, refuses read mode.
        if (closed || useCount.get() != 0 || storage.reindexing()) {
            return false;
        }
        // tryWriteLock does not wait. When it succeeds it adds 1 to useCount, so under the lock a
        // value of 1 means no other caller is inside. A concurrent getIndexSize would make it 2.
        if (!tryWriteLock()) {
            return false;
        }
        try {
            if (closed || useCount.get() != 1) {
                return false;
            }
            if (storage.reindexing()) {
                log.warn(() -> "Can not set read mode due to reindexing is still going on.");
                return false;
            }
            if (!writeEngine.trySetReadMode()) {
                return false;
            }
            log.info(() -> "Read mode is turned on.");
            return true;
        } finally {
            this.writeUnlock();
        }
    }

    @Override
    public boolean isReadMode() {
        // Reports false after close, whatever the engine's own state.
        return !closed && writeEngine.isReadMode();
    }

    @Override public void forceMerge() {
        this.readLock();
        try {
            this.checkClosed();
            // Both merges run synchronously on the write engine, so during reindexing they merge
            // the new folder.
            writeEngine.forceMerge(Async.Off);
            writeEngine.forceMergeDeletes(Async.Off);
        } catch (Throwable e) {
            // A closed-underneath or interrupted failure raises the blocked-index event first. The
            // original exception is then rethrown unchanged.
            if (isIndexBroken(e)) {
                onIndexBlocked(e);
            }
            throw e;
        } finally {
            this.readUnlock();
        }
    }

    @Override
    public boolean reindexMode() {
        // Still true after searching was switched to the new engine (read == write) while the
        // storage is reindexing. splitMode only reports two distinct engines.
        return readEngine != writeEngine || storage.reindexing();
    }

    public boolean splitMode() {
        return readEngine != writeEngine;
    }

    @UnixMillis
    @Override
    public long lastUpdatedTimePoint() {
        // Taken from the write engine, so during reindexing the times reflect the new folder.
        return writeEngine.lastUpdatedTimePoint();
    }

    @UnixMillis
    @Override
    public long lastAddedDocumentsTimePoint() {
        return writeEngine.lastAddedDocumentsTimePoint();
    }

    @Override
    public IFtsIndexTimings getTimings() {
        return this;
    }

    public FtsIndexSize getIndexSize() {
        // Counts as a use without taking the lock, which makes trySetReadMode refuse for the
        // duration. Both engines are read once into locals, so the split test uses one snapshot
        // even if a swap happens concurrently.
        useCount.incrementAndGet();
        try {
            this.checkClosed();

            IndexEngine we = writeEngine;
            IndexEngine re = readEngine;
            FtsIndexSize info = new FtsIndexSize();
            info.dbName = storage.getSourceId();
            info.indexName = storage.getIndexName();
            String folder = storage.getActiveIndexFolder();
            info.activeIndexSize = Fs.calcFolderSize(folder);
            // The new folder's size is filled only in split mode. Otherwise it stays at its
            // default.
            if (we != re) {
                folder = storage.getNewIndexFolder();
                info.newIndexSize += Fs.calcFolderSize(folder);
            }
            return info;
        } finally {
            useCount.decrementAndGet();
        }
    }

    public FtsIndexState getIndexState() {
        useCount.incrementAndGet();
        try {
            this.checkClosed();
            IndexEngine we = writeEngine;
            IndexEngine re = readEngine;

            FtsIndexState info = new FtsIndexState();
            info.dbName = storage.getSourceId();
            info.indexName = storage.getIndexName();
            info.externalRefsCount = we.openedRefsCount();
            // References are summed over both engines only when they are distinct, so a shared
            // engine is not counted twice.
            if (re != we) {
                info.externalRefsCount += re.openedRefsCount();
            }
            info.numAvailableDocs = re.numDocs();
            if (we != re) {
                info.numReindexedDocs += we.numDocs();
            }
            info.reindexMode = storage.reindexing();
            info.splitMode = we != re;
            info.lastUpdatedTime = we.lastUpdatedTimePoint();

            return info;
        } finally {
            useCount.decrementAndGet();
        }
    }

    @Override public FtsIndexationReport index(FtsDocset docset) {
        // Uses the resolver built from the default configurations for failed and bad documents.
        FtsBadDocumentResolver resolver = new FtsBadDocumentResolver_Base(
                FtsBadDocumentResolver_Base.defaultCfgForFailedDocuments(),
                FtsBadDocumentResolver_Base.defaultCfgForBadDocuments());
        return index(docset, resolver);
    }

    @Override public FtsIndexationReport index(FtsDocset docset, FtsBadDocumentResolver resolver) {
        FtsIndexationReport report = FtsIndexationReport.start(docset.id, DateTime.now());
        // Logs each bad document, with the full exception for a failed one and one warning per bad
        // attribute. It then defers to the caller's resolver, whose result decides whether the
        // document is kept.
        FtsBadDocumentResolver localResolver = badDoc -> {
            if (badDoc.exception != null) {
                log.severe(() -> "Failed document: " + FtsUniqueKey.of(badDoc.doc));
                log.severe(badDoc.exception);
            } else if (badDoc.badAttrs.size() > 0) {
                log.warn(() -> "The document has " + badDoc.badAttrs.size() + " bad attrs: " + FtsUniqueKey.of(badDoc.doc));
                badDoc.badAttrs.forEach((key, value) -> {
                    log.warn(() -> "Bad doc attr. id: " + key + ", cause: " + ErrorTools.makeShortText(value));
                });
            }
            return resolver.apply(badDoc);
        };

        this.readLock();
        try {
            this.checkClosed();
            params.freeSpaceChecker.checkFreeSpace();
            FtsDocset adjustedDocset = docsetAdjuster.adjust(docset, localResolver);

            log.info(() -> "Start indexing docset. Concurrence: " + useCount.get() + ", docset id: " + docset.id);
            // A maxCommitSize below 3 indexes documents one at a time. Otherwise batches of
            // maxCommitSize are used; for example, 100 gives batches of 100.
            if (cfg.maxCommitSize < 3) {
                indexDocuments(adjustedDocset, report, localResolver);
            } else {
                indexDocumentsByBatches(adjustedDocset, report, localResolver);
            }
            report.finish();
            log.info(() -> "Docset indexing finished. Concurrence: " + useCount.get() + "\r\n" + "Report: " + report);
        } catch (Exception ex) {
            // Every failure passes through handleIndexationException, which logs it once together
            // with the report and maps it to an FTS exception.
            throw handleIndexationException(ex, report);
        } finally {
            this.readUnlock();
        }

        return report;
    }

    /**
     * Deletes all documents that match the search query. The query "*" removes all documents.
     * @param searchQuery search query.
     * @throws FtsParseException if search query parse failed.
     * @throws FtsUpdateIndexFailedException if delete documents failed by some internal error
     */
    @Override public void remove(String searchQuery) {
        // A null or empty query does nothing. "*" delegates to removeAllDocs, which refuses during
        // reindexing.
        if (Str.isEmpty(searchQuery)) {
            return;
        }
        if (searchQuery.equals("*")) {
            removeAllDocs();
            return;
        }
        this.readLock();
        try {
            this.checkClosed();
            IndexEngine engine = writeEngine;
            // The query is parsed with the default StrictQuery analyzer, passed through the query
            // adjuster, and then deleted from the write engine.
            Analyzer analyzer = params.analyzerMap.getDefaultAnalyzer(AnalyzePurpose.StrictQuery);
            IQueryParser parser = params.searchFactory.createQueryParser(analyzer);
            ParsedQuery query;

            try {
                query = parser.parseQuery(searchQuery);
            } catch (Exception ex) {
                // Parse failures are unwrapped one level and rethrown as FtsParseException,
                // carrying the query text.
                throw new FtsParseException(String.format("Query parse failed: %s", searchQuery), ErrorTools.unwrapOne(ex));
            }
            Query adjustedQuery = queryAdjuster.adjustQuery(query.resultQuery);
            try {
                engine.deleteDocuments(adjustedQuery);
            } catch (Exception ex) {
                // A closed-underneath or interrupted engine raises the blocked-index event and
                // becomes FtsIndexClosedException. Any other failure becomes
                // FtsUpdateIndexFailedException.
                if (isIndexBroken(ex)) {
                    onIndexBlocked(ex);
                    throw new FtsIndexClosedException(Opt.value(getIndexName()), ex);
                } else {
                    throw new FtsUpdateIndexFailedException(String.format("Delete documents failed by query: %s", searchQuery), ex);
                }
            }
        } finally {
            this.readUnlock();
        }
    }

    public void removeAllDocs() throws FtsIndexLockedException {
        this.readLock();
        try {
            this.checkClosed();
            // Emptying the index is refused with FtsIndexLockedException whenever two engines are
            // in use or the storage reports a reindex.
            if (this.reindexMode()) {
                throw new FtsIndexLockedException(getIndexName());
            }
            IndexEngine engine = writeEngine;
            engine.deleteAllDocuments();
        } finally {
            this.readUnlock();
        }
    }

    @ReturnNull
    @Override public ISharedRef<Object> getSearcher() {
        // The read lock is attempted without waiting. The finally block releases it only if it was
        // obtained.
        boolean lock = removeIndexLock.readLock().tryLock();
        if (!lock) {
            log.warn(() -> "Can not get lock to do search.");
        }
        try{
            this.checkClosed();
            // Searches use readEngine, so in split mode they see the active index, not the one
            // being rebuilt.
            return readEngine.getIndexSearcher();
        } catch (Throwable e) {
            if (isIndexBroken(e)) {
                onIndexBlocked(e);
            }
            throw e;
        } finally {
            if (lock) {
                removeIndexLock.readLock().unlock();
            }
        }
    }

    @Override public Object getAnalyzerMap() {
        return params.analyzerMap;
    }

    @Idempotent
    @Override public void open() {
        // Opening happens through a first real use. When read mode is allowed, a searcher is
        // acquired and released; otherwise a segment count is read from the write engine.
        if (cfg.indexEngineCfg.allowReadMode) {
            try (ISharedRef ref = getSearcher()) {
                ref.get();
            }
        } else {
            getSegmentCount();
        }
    }

    @Override public void removeIndex() {
        // The folder path is read before close(), because the index must not be used once closed.
        String indexPath = getIndexFolders().getIndexFolder();
        // If the write lock cannot be obtained within removeIndexGetLockTimeout, a logged
        // FtsIndexLockedException is thrown and nothing is touched.
        if (!removeIndexLock.writeLock().tryLock(cfg.removeIndexGetLockTimeout)) {
            throw logException(new FtsIndexLockedException("Can not get lock during "
                    + Duration.ofMillis(cfg.removeIndexGetLockTimeout) + " to remove index."));
        }
        try {
            log.info(() -> "Start remove whole index");
            // The index is closed before its folder is renamed, releasing the engines and the lock
            // file.
            close();

            IActionRepeater repeater = renameIndexRepeater.get();
            // The folder is first renamed to a backup name, then the renamed folder is deleted.
            // Each step runs through its own repeater, and the handler logs each failure and
            // returns true, matching its "Next attempt" message.
            Fs.BackupName dir = repeater.runtimeRepeat(
                    () -> {
                        return Fs.backupFolder(indexPath);
                    },
                    (e, i) -> {
                        log.severe(() -> "Can not rename folder '" + Fn.getFolderName(indexPath) + "'. Next attempt.");
                        return true;
                    });

            log.info(() -> "Deleting folder: " + dir.fullPath);
            repeater = deleteIndexRepeater.get();
            repeater.runtimeRepeat(
                    () -> Fs.deleteFolder(dir.fullPath),
                    (e, i) -> {
                        log.severe(() -> "Can not delete folder '" + Fn.getFolderName(dir.fullPath) + "'. Next attempt.");
                        return true;
                    });

            log.info(() -> "Index removed");
        } finally {
            removeIndexLock.writeLock().unlock();
        }
    }

    @Experimental
    @Override
    public boolean tryWarmUp(int percent) {
        // Returns false when the read lock is not obtained within warmUpGetLockTimeout, when there
        // is no read engine, or when the index is closed.
        if (!this.readLock(cfg.warmUpGetLockTimeout)) {
            return false;
        }
        try {
            IndexEngine engine = readEngine;
            if (engine == null || closed) {
                return false;
            }
            return engine.tryWarmUp(percent);
        } finally {
            this.readUnlock();
        }
    }

    @Override
    public IFtsDocumentCache getDocumentCache() {
        return documentCache;
    }

    /**
     * Returns true if the index is closed, false otherwise.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the index. After closing, the instance of {@link FtsIndex} cannot be used.
     * <p>
     *     Releases the lock file, closes the index engines and removes the index logger.
     * </p>
     *
     * @throws FtsIndexLockedException if the lock can not be obtained or closing fails.
     */
    @Override
    public void close() {
        // Unlocked fast exit, then a second check under the write lock, so two concurrent close()
        // calls release resources only once.
        if (closed) {
            return;
        }
        if (!removeIndexLock.writeLock().tryLock(cfg.closeIndexGetLockTimeout)) {
            throw logException(new FtsIndexLockedException("Can not get lock during "
                    + Duration.ofMillis(cfg.closeIndexGetLockTimeout) + " to close index '" + getIndexName() + "'."));
        }
        try {
            if (closed) {
                return;
            }
            // The flag is set before anything is released, so concurrent checkClosed calls fail
            // from this point on.
            closed = true;

            // A nonzero count is only logged. Closing continues anyway.
            if (useCount.get() != 0) {
                log.severe(() -> "Count of usage the index must be zero. useCount: " + useCount.get());
            }

            // Release steps run in this order through Funcs.callAggregateActions: lock file, read
            // engine, write engine if distinct, old engine if distinct from both, then the index
            // logger. A thrown failure is rethrown as a logged FtsIndexLockedException.
            Act closeLock = fileLock::close;
            Act closeReadEngine = () -> Units.closeIndexEngine(readEngine, log, cfg.closeIndexTimeout);
            Act closeWriteEngine = () -> {
                if (readEngine != writeEngine) {
                    Units.closeIndexEngine(writeEngine, log, cfg.closeIndexTimeout);
                }
            };
            Act closeOldEngine = () -> {
                if (oldEngine != null && oldEngine != readEngine && oldEngine != writeEngine) {
                    Units.closeIndexEngine(oldEngine, log, cfg.closeIndexTimeout);
                }
            };
            Act closeLogger = () -> {
                IFtsIndexFoldersInfo idxInfo = getIndexFolders();
                IFtsDbLoggersAdmin dbLogs = (IFtsDbLoggersAdmin) deps.logManager.get().getDbLoggers(idxInfo.getSourceId());
                dbLogs.removeIndexLogger(idxInfo.getIndexName());
            };

            Funcs.callAggregateActions(closeLock, closeReadEngine, closeWriteEngine, closeOldEngine, closeLogger);
        } catch (Exception ex) {
            throw logException(new FtsIndexLockedException("Could not close index '" + getIndexName() + "'", ex));
        } finally {
            removeIndexLock.writeLock().unlock();
        }
    }

    protected void indexDocumentsByBatches(FtsDocset docset, FtsIndexationReport report, FtsBadDocumentResolver resolver) {
        ConvertBatchResultsResolver batchResolve = makeConvertBatchResultsResolver(docset, report, resolver);
        // Batches hold at least 3 documents. The try-with-resources closes the docset's
        // enumeration however the loop ends.
        int maxCommitSize = Math.max(3, cfg.maxCommitSize);
        try (CloseableEnumeration<FtsDocument> docs = docset.docs) {
            for (Enumeration<ILineList<FtsDocument>> batches = En.splitToBatches(docs, maxCommitSize);; ) {
                // Cancellation is checked before each batch, so a cancel request stops work
                // between batches.
                ThreadTools.checkCancelRequested();

                ILineList<FtsDocument> batch;
                try {
                    // Fetching the next batch can fail while documents are loaded. Such failures
                    // finish the report and are wrapped in FtsSerializeException.
                    if (!batches.hasMoreElements()) {
                        break;
                    }
                    batch = batches.nextElement();
                    int cPrev = batch.size();
                    // Null documents are removed and counted as skipped. For example, a batch of
                    // 100 with 3 nulls adds 3 to skippedCount and leaves 97.
                    batch.filter(Objects::nonNull);
                    report.skippedCount += cPrev - batch.size();
                } catch (Exception ex) {
                    report.finish();
                    ex = new FtsSerializeException("Load next document batch failed.", ex);
                    throw handleIndexationException(ex, report);
                }

                this.indexDocumentsBatch(batch, report, batchResolve);
            }
        }
    }

    protected void indexDocumentsBatch(ILineList<FtsDocument> batch, FtsIndexationReport report, ConvertBatchResultsResolver resolve) {
        // An empty batch, for example after all nulls were filtered, does nothing.
        if (batch.size() == 0) {
            return;
        }
        // Each document's schema is replaced by its persisted version before conversion. A failed
        // save throws FtsIndexationFailedException and aborts the batch.
        batch.forEach(doc -> {
            doc.schema = tryPersistentSaveSchema(doc, report);
        });
        // Sorting by rank puts nulls (-1) first, then Delete (0), New (1) and Update (2). iStart
        // skips any leading nulls and counts them as skipped.
        Collections.sort(batch, Comparator.comparingInt(Units::getIndexingOrder));
        int iStart = LineList.countWhile(batch, 0, Objects::isNull);
        report.skippedCount += iStart;
        // Walks the sorted batch one event group at a time, taking consecutive documents of that
        // event from iStart. For example, [D, D, N, U, U] gives deletes at 0-1, the new document
        // at 2 and updates at 3-4. A document whose event is none of the three sorts last and is
        // not taken by any group.
        for (FtsEvent ev : Units.indexingOrder) {
            IReadList<FtsDocument> subList = batch.takeWhile(iStart, doc -> doc.event == ev);
            if (subList.knownSize() == 0) {
                continue;
            }
            iStart += subList.knownSize();
            try {
                int nIndexed = indexDocumentsBatch(ev, subList, resolve);
                report.indexedCount += nIndexed;
                Units.countDocumentsByEvent(report, ev, nIndexed);
            } catch (Exception ex) {
                // On failure, the report names the first document of the whole sorted batch, not
                // the one that failed.
                if (batch.size() > 0) {
                    report.firstDocument = Maybe.of(batch.get(0), FtsUniqueKey::of, FtsUniqueKey::toString);
                }
                report.finish();
                throw handleIndexationException(ex, report);
            }
        }
    }

    protected int indexDocumentsBatch(FtsEvent event, IReadList<FtsDocument> batch, ConvertBatchResultsResolver resolve) {
        // The write engine is read once, so the whole group goes to the same engine even if a swap
        // happens meanwhile.
        IndexEngine engine = writeEngine;
        Query[] queries;
        if (event == FtsEvent.New || event == FtsEvent.Update) {
            ConvertBatchResults docsRes = luceneDocConverter.convert(batch);
            // The resolver runs only when conversion produced failed or bad documents. A null
            // result drops the whole group and reports 0 indexed.
            if (docsRes.failedDocuments.knownSize() > 0 || docsRes.badDocuments.knownSize() > 0) {
                docsRes = resolve.apply(docsRes);
                if (docsRes == null) {
                    return 0;
                }
            }
            // Computed before nulls are filtered out, because writtenDocuments looks up bad
            // documents by their position in luceneDocs.
            IReadList<FtsDocument> written = writtenDocuments(docsRes);
            docsRes.luceneDocs.filter(Objects::nonNull);
            this.checkClosed();
            if (event == FtsEvent.New) {
                engine.addDocuments(docsRes.luceneDocs);
                // Only adds count toward the threshold that compares the two engines' sizes.
                switchOffSmallReadIndex(docsRes.luceneDocs.size());
            } else {
                // Updates replace existing documents through key queries built from every document
                // in the group.
                queries = queryBuilder.makeKeyQueries(batch);
                engine.updateDocuments(queries, docsRes.luceneDocs);
            }
            writeChanges(event, written);
            return docsRes.luceneDocs.size();
        } else if (event == FtsEvent.Delete) {
            queries = queryBuilder.makeKeyQueries(batch);
            this.checkClosed();
            int nDeleted = engine.deleteDocuments(queries);
            writeChanges(event, batch);
            // The result is at least the number of keys. For example, 5 keys that delete 2
            // documents give 5, while 3 keys that delete 8 Lucene documents give 8.
            return Math.max(nDeleted, queries.length);
        }
        throw new UnsupportedOperationException("Unsupported event type: " + event);
    }

    protected void indexDocuments(FtsDocset docset, FtsIndexationReport report, FtsBadDocumentResolver resolver) {
        // The one-by-one path. The enumeration is closed by try-with-resources, and cancellation
        // is checked before each document.
        try (CloseableEnumeration<FtsDocument> docs = docset.docs) {
            for(; ; ){
                ThreadTools.checkCancelRequested();

                FtsDocument doc;
                try {
                    if (!docs.hasMoreElements()) {
                        break;
                    }
                    doc = docs.nextElement();
                } catch (Exception ex) {
                    log.severe(() -> "Load, prepare or adjust document failed.\r\n" +
                            "Report: " + report);
                    // A failure while loading the next document is logged with the report and ends
                    // the whole docset.
                    throw handleIndexationException(ex, report);
                }

                if (doc == null){
                    report.skippedCount++;
                    continue;
                }
                doc.schema = tryPersistentSaveSchema(doc, report);
                try {
                    // The resolver is consulted only for documents with bad attributes. A null
                    // answer makes indexDocument return 0, so the document is counted as skipped.
                    // Otherwise it is kept and counted as bad.
                    int nIndexed = indexDocument(doc, result -> {
                        if (result.badAttrs.size() > 0) {
                            FtsBadDocument bad = new FtsBadDocument();
                            bad.badAttrs = result.badAttrs;
                            bad.doc = doc;
                            bad.docset = docset;
                            if (resolver.apply(bad) == null) {
                                return null;
                            }
                            report.badCount++;
                        }
                        return result;
                    });
                    // Only documents that produced Lucene documents are counted by event and
                    // written to the change log.
                    if (nIndexed > 0) {
                        report.indexedCount += nIndexed;
                        Units.countDocumentsByEvent(report, doc.event, nIndexed);
                        writeChanges(doc.event, LineList.of(doc));
                    } else {
                        report.skippedCount++;
                    }
                } catch (Exception ex) {
                    // A failing document is counted as both skipped and failed, then the exception
                    // is rethrown, so one failure stops the rest of the docset.
                    report.skippedCount++;
                    report.failedCount++;
                    log.severe(() -> "Document index failed. Doc key: " + FtsUniqueKey.of(doc) + "\r\n"
                            + "Report: " + report);
                    throw handleIndexationException(ex, report);
                }
            }
        }
    }

    protected int indexDocument(FtsDocument doc, Function<ConvertResults, ConvertResults> approve) {
        IndexEngine engine = writeEngine;
        switch (doc.event) {
            case New: {
                // New and Update are converted the same way, and approve is called only when there
                // are bad attributes. New adds the documents and feeds the size-comparison
                // counter; Update replaces them through the document's key query.
                ConvertResults res = luceneDocConverter.convert(doc);
                if (res.badAttrs.size() > 0) {
                    res = approve.apply(res);
                }
                if (res == null) {
                    return 0;
                }
                engine.addDocuments(res.luceneDocs);
                switchOffSmallReadIndex(res.luceneDocs.size());
                return res.luceneDocs.size();
            }
            case Update: {
                ConvertResults res = luceneDocConverter.convert(doc);
                if (res.badAttrs.size() > 0) {
                    res = approve.apply(res);
                }
                if (res == null) {
                    return 0;
                }
                Query q = queryBuilder.makeKeyQuery(doc);
                engine.updateDocuments(q, res.luceneDocs);
                return res.luceneDocs.size();
            }
            case Delete: {
                Query q = queryBuilder.makeKeyQuery(doc);
                // A delete reports at least 1, even when the key matched nothing.
                return Math.max(1, engine.deleteDocuments(q));
            }
        }
        throw new UnsupportedOperationException("Unsupported event type: " + doc.event);
    }

    /**
     * The source documents that reach the index: a failed one, and a bad one whose Lucene
     * documents the resolver nulled, are left out.
     */
    protected static IReadList<FtsDocument> writtenDocuments(ConvertBatchResults res) {
        // Starts from a copy of the source batch, keeping positions. Failed documents are nulled
        // by their source index, and finally all nulls are removed, keeping the original order of
        // the rest.
        LineList<FtsDocument> docs = LineList.copy(res.sourceBatch);
        for (IKeyValue<Integer, Exception> failed : res.failedDocuments) {
            docs.set(failed.getKey(), null);
        }
        for (IKeyValue<Integer, ConvertResults> bad : res.badDocuments) {
            // A bad document is left out only when the resolver nulled its slot in luceneDocs. Its
            // source position comes from the IndexValue wrapping its original document.
            if (res.luceneDocs.get(bad.getKey()) == null) {
                docs.set(((IndexValue<FtsDocument>) bad.getValue().originalDoc).index, null);
            }
        }
        docs.filter(Objects::nonNull);
        return docs;
    }

    /**
     * One change log record per document: the index name, a tab and the document's unique key.
     */
    protected void writeChanges(FtsEvent event, IReadList<FtsDocument> docs) {
        // The log event is looked up by the FtsEvent's name, so each indexed event needs a
        // FtsLogEvent constant of the same name, or valueOf throws IllegalArgumentException.
        FtsLogEvent logEvent = FtsLogEvent.valueOf(event.name());
        params.changeLog.writeRecords(En.map(En.fromIter(docs),
                doc -> new FtsLogRecord(logEvent, getIndexName() + '\t' + FtsUniqueKey.of(doc))));
    }

    protected IFtsDocSchema tryPersistentSaveSchema(FtsDocument doc, FtsIndexationReport report) throws FtsIndexationFailedException {
        // A failed save finishes the report, logs the document key and the cause unless the cause
        // was already logged, and throws a logged FtsIndexationFailedException.
        try {
            return tryPersistentSaveSchema(doc.schema);
        } catch (Exception ex) {
            report.finish();
            log.severe(() -> "Save schema failed. Doc Id: " + FtsUniqueKey.of(doc) + "\r\n Report: " + report);
            if (!ErrorTools.isLoggedException(ex)) {
                log.severe(ex);
            }
            throw ErrorTools.setLoggedException(new FtsIndexationFailedException(report, ex));
        }
    }

    protected void removeBackup(FtsParamsToBackup backupParams) {
        String backupFolderPath = backupParams.backupFolderPath;
        log.info(() -> "Remove backup started: " + backupFolderPath);
        // When the backup folder is missing, only the start and finish messages are logged.
        // Otherwise it is renamed and then deleted, with retries, as in removeIndex.
        if (Fs.folderExists(backupFolderPath)) {
            IActionRepeater repeater = renameIndexRepeater.get();
            Fs.BackupName dir = repeater.runtimeRepeat(
                    () -> Fs.backupFolder(backupFolderPath),
                    (e, i) -> {
                        log.severe(() -> "Can not rename folder '" + backupFolderPath + "'. Next attempt.");
                        return true;
                    });
            repeater = deleteIndexRepeater.get();
            repeater.runtimeRepeat(
                    () -> Fs.deleteFolder(dir.fullPath),
                    (e, i) -> {
                        log.severe(() -> "Can not delete folder '" + dir.fullPath + "'. Next attempt.");
                        return true;
                    });
        }
        log.info(() -> "Remove backup finished: " + backupFolderPath);
    }

    protected FtsParamsToBackup backupActiveIndex(IndexEngine closingEngine, IFtsIndex index) {
        // Both arguments are required. The engine is closed before the backup is taken, and a
        // failed close is rethrown without attempting any backup.
        if (closingEngine == null || index == null) {
            throw new IllegalArgumentException();
        }
        log.info(() -> "Backup active index started");
        try {
            log.info(() -> "Begin close active index.");
            Units.closeIndexEngine(closingEngine, log, cfg.closeIndexTimeout);
        } catch (Exception ex) {
            log.info(() -> "Closing active index failed.");
            throw ErrorTools.smartWrap(ex);
        }

        try {
            IFtsIndexStorage storage = index.getStorage();
            // Backup parameters come from the given index's storage. Any failure becomes a logged
            // FtsException.
            FtsParamsToBackup params = storage.activeIndexBackupParams();

            storage.getBackupStorage().backupIndex(params);
            log.info(() -> "Backup active index finished. Backup: " + params.backupFolderPath);
            return params;
        } catch (Exception ex) {
            throw logException(new FtsException("Could not backup active index.", ex));
        }
    }

    protected IFtsDocSchema tryPersistentSaveSchema(IFtsDocSchema schema) {
        // Delegates to Units with the adjuster's in-memory schemas, and logs only when a new
        // schema version was created.
        IFtsIndexSchemas ram = docsetAdjuster.getInMemorySchemas();
        MaybeNew<IFtsDocSchema> saved = Units.tryPersistentSaveSchema(schema, schemas, ram);
        if (saved.isNew) {
            IFtsSchemaId id = saved.obj.getId();
            log.info(() -> "New schema version (" + id.getSchemaVersion() + ") was created for index '"
                    + id.getIndexName() + "'.");
        }
        return saved.obj;
    }

    protected ConvertBatchResultsResolver makeConvertBatchResultsResolver(FtsDocset docset,
                                                                          FtsIndexationReport report,
                                                                          FtsBadDocumentResolver resolver)
    {
        // Failed documents are always left out: each is logged, shown to the resolver (whose
        // answer is ignored) and counted as skipped and failed. Bad documents are kept unless the
        // resolver returns null, in which case skipBadDocuments drops them. This resolver always
        // returns the batch it received.
        return batch -> {
            if (batch.failedDocuments.knownSize() > 0) {
                En.forEach(batch.failedDocuments, kv -> {
                    FtsBadDocument bad = new FtsBadDocument();
                    bad.doc = batch.sourceBatch.get(kv.getKey());
                    bad.exception = kv.getValue();
                    bad.docset = docset;

                    log.severe(() -> "Document conversion failed. Docset id: " + docset.id +
                            ", Doc key: " + FtsUniqueKey.of(bad.doc) +
                            ", Cause: " + ErrorTools.makeShortText(kv.getValue()));
                    if (resolver != null) {
                        resolver.apply(bad);
                    }
                    report.skippedCount++;
                    report.failedCount++;
                });
            }

            if (batch.badDocuments.knownSize() > 0) {
                En.forEach(batch.badDocuments, kv -> {
                    FtsBadDocument doc = new FtsBadDocument();
                    doc.badAttrs = kv.getValue().badAttrs;
                    doc.doc = kv.getValue().originalDoc.getValue();
                    doc.docset = docset;
                    doc = resolver.apply(doc);
                    if (doc == null) {
                        batch.skipBadDocuments(kv.getKey());
                        report.skippedCount++;
                    } else {
                        report.badCount++;
                    }
                });
            }

            return batch;
        };
    }

    protected boolean switchOffSmallReadIndex() {
        // In normal mode there is only one engine, so there is nothing to switch.
        if (readEngine == writeEngine) {
            return false;
        }

        IndexEngine superOldEngine = null;
        boolean toggled = false;
        // Synchronizes on the lock object's monitor, so concurrent callers never swap engines at
        // the same time.
        synchronized (removeIndexLock) {
            if (readEngine != writeEngine) {
                int readMaxDoc = readEngine.maxDoc();
                // Searching moves when the active index is empty or has fewer documents than the
                // new one. For example: 0 switches; 1000 vs 1200 switches; 1000 vs 800 stays.
                if (readMaxDoc == 0 || readMaxDoc < writeEngine.maxDoc()) {
                    // The retiring read engine becomes oldEngine for a later backup. The previous
                    // oldEngine is closed outside the monitor, unless it is the write engine.
                    superOldEngine = oldEngine;
                    oldEngine = readEngine;
                    readEngine = writeEngine;
                    toggled = true;
                }
            }
        }
        if (superOldEngine != null && superOldEngine != writeEngine) {
            Units.closeIndexEngine(superOldEngine, log, cfg.closeIndexTimeout);
        }
        return toggled;
    }

    protected boolean switchOffSmallReadIndex(int countAddDocs) {
        // With maxCommitSize 100, sizes are compared once 200 documents have been added since the
        // last check. The counter resets after each comparison, whether or not searching moved.
        int prevCount = countDocsToSwitchOffReadIndex;
        int newCount = prevCount + countAddDocs;
        countDocsToSwitchOffReadIndex = newCount;
        if (newCount >= cfg.maxCommitSize * 2) {
            boolean toggled = switchOffSmallReadIndex();
            countDocsToSwitchOffReadIndex = 0;
            if (toggled) {
                log.warn(() -> "Searching is switched to the index in reindexing mode.");
            }
            return toggled;
        } else {
            return false;
        }
    }

    /**
     * Every lock helper increments useCount only after the lock is held, and every unlock helper
     * decrements it before releasing, so useCount never counts a caller that does not hold a lock.
     */
    protected final void writeLock() {
        removeIndexLock.writeLock().lock();
        useCount.incrementAndGet();
    }
    protected final boolean tryWriteLock() {
        boolean ok = removeIndexLock.writeLock().tryLock();
        if (ok) {
            useCount.incrementAndGet();
        }
        return ok;
    }
    protected final boolean writeLock(int timeout) {
        boolean ok = removeIndexLock.writeLock().tryLock(timeout);
        if (ok) {
            useCount.incrementAndGet();
        }
        return ok;
    }
    protected final void writeUnlock() {
        useCount.decrementAndGet();
        removeIndexLock.writeLock().unlock();
    }

    protected final void readLock() {
        removeIndexLock.readLock().lock();
        useCount.incrementAndGet();
    }
    protected final boolean readLock(int timeout) {
        boolean ok = removeIndexLock.readLock().tryLock(timeout);
        if (ok) {
            useCount.incrementAndGet();
        }
        return ok;
    }
    protected final void readUnlock() {
        useCount.decrementAndGet();
        removeIndexLock.readLock().unlock();
    }

    protected RuntimeException handleIndexationException(Exception ex, @Nullable FtsIndexationReport report) {
        // Logging happens only the first time an exception passes through, with the report when
        // one is given. The exception is then marked as logged.
        if (!ErrorTools.isLoggedException(ex)) {
            if (report != null) {
                log.severe(() -> "Indexing failed. "
                        + " Concurrence: " + useCount.get()
                        + "\r\n"
                        + "Report: " + report);
            }
            log.severe(ex);
            ErrorTools.setLoggedException(ex);
        }
        // The exception is returned, not thrown, so callers write throw. Indexation and update
        // failures pass through unchanged. An AlreadyClosedException after close becomes
        // FtsIndexClosedException, a broken index also raises the blocked event, and anything else
        // is wrapped in FtsIndexationFailedException.
        if (ex instanceof FtsIndexationFailedException) {
            return (FtsIndexationFailedException) ex;
        } else if (ex instanceof FtsUpdateIndexFailedException) {
            return (FtsUpdateIndexFailedException) ex;
        } else if (isIndexClosed(ex)) {
            return ErrorTools.setLoggedException(new FtsIndexClosedException(Opt.value(getIndexName()), ex));
        } else if (isIndexBroken(ex)) {
            onIndexBlocked(ex);
            return ErrorTools.setLoggedException(new FtsIndexClosedException(Opt.value(getIndexName()), ex));
        } else {
            if (report != null) {
                return ErrorTools.setLoggedException(new FtsIndexationFailedException(report, ex));
            } else {
                return ErrorTools.setLoggedException(new FtsIndexationFailedException(report, ex));
            }
        }
    }

    protected <T extends Throwable> T logException(T ex) {
        // Marking the exception as logged stops handleIndexationException and
        // tryPersistentSaveSchema from logging it again. The same instance is returned so callers
        // can throw it.
        log.severe(ex);
        return ErrorTools.setLoggedException(ex);
    }

    /** True if this index was closed and the cause is an {@link AlreadyClosedException}. */
    protected boolean isIndexClosed(Throwable cause) {
        return closed && cause instanceof AlreadyClosedException;
    }

    /** True if the index was closed unexpectedly or the operation was interrupted. */
    protected boolean isIndexBroken(Throwable cause) {
        // An AlreadyClosedException while this index is still open, such an exception found among
        // the causes, or an interruption anywhere in the chain all count as broken.
        if (cause instanceof AlreadyClosedException && !closed) {
            return true;
        }
        if (ErrorTools.hasCauseOfType(cause, AlreadyClosedException.class)) {
            return true;
        }
        if (cause instanceof InterruptedException) {
            return true;
        }
        return ErrorTools.hasCauseOfType(cause, InterruptedException.class);
    }

    protected void onIndexBlocked(Throwable cause) {
        // Forwards the cause to the index events listener together with this index's name.
        params.indexEvents.onIndexBlocked(getIndexName(), cause);
    }

    protected final void checkClosed() {
        if (closed) {
            throw new FtsIndexClosedException(Opt.value(getIndexName()));
        }
    }

    @IsFactory
    protected IndexEngine createIndexEngine(String indexFolder) {
        // Each engine gets its own EngineWarnings. The raw java.util.logging logger is passed only
        // when the index logger wraps one; otherwise null is passed.
        IndexEngine.WarningEvents warnings = new EngineWarnings();
        Logger log = getRawLogger();
        return params.indexToolsFactory.createIndexEngine(indexFolder, cfg, warnings, log);
    }

    protected Logger getRawLogger() {
        if (log instanceof IWrappedLogger) {
            return ((IWrappedLogger)log).getWrappedLogger();
        } else {
            return null;
        }
    }

    @Override
    public int getSegmentCount() {
        this.readLock();
        try {
            this.checkClosed();
            // Counts the write engine's segments, so during reindexing the new folder is measured.
            return writeEngine.getSegmentCount();
        } finally {
            this.readUnlock();
        }
    }

    /**
     * Receives a converted batch and returns it, possibly with bad documents skipped, or null to
     * drop the whole event group.
     */
    @FunctionalInterface
    public interface ConvertBatchResultsResolver extends Function<ConvertBatchResults, ConvertBatchResults> {
    }

    @Stateless
    protected class EngineWarnings implements IndexEngine.WarningEvents {
        /**
         * Runs garbage collection and finalization, then retries deleting pending files. The wait
         * depends on the stage: 1500 ms after close (following a 100 ms cancelable sleep), 5000 ms
         * before close, and 20000 ms before open. It returns true when the files were deleted;
         * otherwise it logs the stage and returns false.
         */
        public boolean onHasPendingDeletions(IndexEngine index, IndexEngine.Where where) {
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
            String msg = "Still has pending deletions.";
            switch (where) {
                case AfterClose: {
                    ThreadSleep.cancelable(100);
                    if (index.tryToDeletePendingFiles(1500)) {
                        msg = null;
                    } else {
                        msg += " Where: after index close.";
                    }
                    break;
                }
                case BeforeClose: {
                    if (index.tryToDeletePendingFiles(5000)) {
                        msg = null;
                    } else {
                        msg += " Where: before index close.";
                    }
                    break;
                }
                case BeforeOpen: {
                    if (index.tryToDeletePendingFiles(20000)) {
                        msg = null;
                    } else {
                        msg += " Where: before index open.";
                    }
                    break;
                }
            }
            if (msg != null) {
                String fixedMsg = msg;
                log.warn(() -> fixedMsg);
                return false;
            }
            return true;
        }
    }

    @OnlyUnits
    public static final class Units {
        public static MaybeNew<IFtsDocSchema> tryPersistentSaveSchema(IFtsDocSchema schema,
                                                                       IFtsIndexSchemas persistentSchemas,
                                                                       IFtsIndexSchemas inMemorySchemas)
        {
            // A null schema is rejected. The schema is removed from the in-memory set first, so it
            // ends up registered only persistently.
            if (schema == null) {
                throw new NullPointerException();
            }
            inMemorySchemas.removeSchema(schema);

            if (persistentSchemas.contains(schema)) { // already persisted
                return MaybeNew.asOld(schema);
            }

            // The result counts as new only when the registered schema is neither the given one
            // nor the match found before registering. Getting either of those back means an
            // existing version was reused.
            IFtsDocSchema matched = persistentSchemas.findMatchingSchema(schema);
            IFtsDocSchema saved = persistentSchemas.registerSchema(schema);
            if (saved != schema && saved != matched) {
                return MaybeNew.asNew(saved);
            } else {
                return MaybeNew.asOld(saved);
            }
        }

        public static boolean waitOpenedWriters(IndexEngine engine, int timeoutMillis) {
            // Waits up to timeoutMillis for the engine's writer count to reach zero, using the
            // listed step sequence. On timeout it checks cancellation, so a pending cancel request
            // throws.
            BooleanSupplier condition = () -> engine.openedWritersCount() == 0;
            boolean result =  ProgressiveWait.silent(timeoutMillis, condition, new int[]{10, 15, 20, 25});
            if (!result) {
                ThreadTools.checkCancelRequested();
            }
            return result;
        }

        public static void closeIndexEngine(IndexEngine engine, ILightLog log, int timeoutMillis) {
            // Open searchers are only reported. Writers still open after the timeout are logged as
            // severe, but close() is called anyway. A failing close becomes a logged
            // FtsIndexLockedException.
            int nSearchers = engine.openedSearchersCount();
            if (nSearchers > 0) {
                int nWriters = engine.openedWritersCount();
                log.warn(() -> "Some searchers still opened during close operation. Opened searcher: "
                        + nSearchers + ", Opened writers: " + nWriters);
            }
            if (!waitOpenedWriters(engine, timeoutMillis)) {
                String msg = "IndexEngine closing is too long. Elapsed: {0}, openedRefsCount: {1}.";
                log.severe(() -> Msg.make(msg, Duration.ofMillis(timeoutMillis), engine.openedRefsCount()));
            }
            try {
                engine.close();
            } catch (Exception e) {
                String msg = "The IndexEngine.close() failed. \r\n Index path: {0}\r\n Detailed error: {1}";
                log.severe(() -> Msg.make(msg, engine.getIndexFolderPath(), ErrorTools.makeDetailedText(e)));
                throw ErrorTools.setLoggedException(new FtsIndexLockedException("The index closing failed due to locked.", e));
            }
            log.info(() -> "Index closed: " + engine.getIndexFolderPath());
        }

        public static int getIndexingOrder(FtsDocument doc) {
            // A null document ranks -1, so nulls sort ahead of every event.
            if (doc == null) {
                return -1;
            }
            return getIndexingOrder(doc.event);
        }

        protected static void countDocumentsByEvent(FtsIndexationReport report, FtsEvent event, int count) {
            // Any event other than New or Delete is counted as an update.
            if (event == FtsEvent.New) {
                report.newCount += count;
            } else if (event == FtsEvent.Delete) {
                report.deletedCount += count;
            } else {
                report.updatedCount += count;
            }
        }

        public static int getIndexingOrder(FtsEvent event) {
            // Deletes rank before adds and updates within a batch. Any other event ranks 3, after
            // all of them.
            switch (event) {
                case New:
                    return 1;
                case Update:
                    return 2;
                case Delete:
                    return 0;
                default:
                    return 3;
            }
        }

        /**
         * Must list the events in the same order as the ranks in getIndexingOrder, because
         * indexDocumentsBatch walks the sorted batch group by group in this order.
         */
        public static final FtsEvent[] indexingOrder = new FtsEvent[] {
                FtsEvent.Delete, FtsEvent.New, FtsEvent.Update
        };
    }
}
