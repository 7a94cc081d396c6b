/*
 * Keeps the reindex state of one index folder whose data folders are ordered oldest first: the
 * oldest is active and, during a reindex, a second, newer one receives new data. The reindexing
 * and stop flags are held in memory under a read-write lock and mirrored on disk by a
 * "reindex-stopped" marker file, while an "index-removed" marker has its own monitor. The
 * constructor rebuilds the flags from disk via finishReindexOnStart, and most public methods first
 * create the folder layout lazily. A reindex runs through startReindex, then stopReindex before
 * activeIndexBackupParams, then finishReindex; Units holds the stateless folder helpers they
 * share.
 */
package com.e1c.fts.storage;

import com.e1c.base.IKeyValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.concurrent.IReadWriteLock;
import com.e1c.base.exception.FsException;
import com.e1c.base.exception.IoException;
import com.e1c.base.funcs.Act;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.IDateTime;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.log.LightLog;
import com.e1c.core.log.LogTools;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsObjectNotInitializedException;
import com.e1c.fts.api.exception.FtsReindexException;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.storage.FtsParamsToBackup;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Provides access to the indexes files includes backups.
 * Each instance is associated with one folder where data is stored.
 * 
 * Each instance is associated with one index name and one database name.
 */
@Threadsafe
public class FtsIndexStorage implements IFtsIndexStorage {

    /**
     * Guards reindexing and reindexStopped; methods that change them take the write lock, readers
     * take the read lock.
     */
    protected final IReadWriteLock reindexSyncRoot = new ReadWriteLocker();
    /**
     * Monitor for indexRemoved only, independent of the reindex lock.
     */
    protected final Object removeSyncRoot = new Object();
    /**
     * Monitor for indexExists, so concurrent first calls build the folder layout only once.
     */
    protected final Object syncRoot = new Object();

    protected IFtsIndexFoldersInfo indexFolders;
    protected final IFtsSchemaStorage schemaStorage;
    protected final IFtsBackupStorage backupStorage;
    protected final ILightLog log;
    /**
     * Null means not checked yet; once true, createFoldersIfNotExists skips all file-system work.
     */
    protected Boolean indexExists = null;

    protected boolean reindexing; // can be accessed only through '<reindexSyncRoot>'
    protected Boolean reindexStopped; // can be accessed only in '<reindexSyncRoot> critical section'
    /**
     * Marker files sit directly in the index folder beside the data folders; their names lack the
     * "index_" prefix, so listDataFolders ignores them.
     */
    protected final String reindexStoppedFile;
    protected final String indexRemovedFile;
    protected Boolean indexRemoved = null; // can be accessed only through '<removeSyncRoot>'

    /**
     * Retry policies: one for deleting the stop marker, one for creating the new data folder, the
     * latter limited to the I/O exception types listed.
     */
    protected IActionRepeater deleteFileRepeater = new ActionRepeater(10, new int[] { 100, 200, 300, 400, 500 });
    protected IActionRepeater startReindexRepeater = new ActionRepeater(11, new Class<?>[] { IoException.class, IOException.class }, new int[] { 50, 100 });
    
    public FtsIndexStorage(IFtsIndexFoldersInfo indexFolders, 
            IFtsBackupStorage backupStorage, IFtsSchemaStorage schemaStorage, IFtsDbLoggers dbLogs) {
        
        this.indexFolders = Objects.requireNonNull(indexFolders);
        this.reindexStoppedFile = Fn.buildPath(this.indexFolders.getIndexFolder(), "reindex-stopped");
        this.indexRemovedFile = Fn.buildPath(this.indexFolders.getIndexFolder(), "index-removed");
        this.schemaStorage = schemaStorage;
        this.backupStorage = Objects.requireNonNull(backupStorage);

        // A per-index logger is used when database loggers are given, otherwise a class-wide one.
        if (dbLogs != null) {
            this.log = dbLogs.getIndexLogger(indexFolders.getIndexName());
        } else {
            this.log = LightLog.of(LogTools.getLogger(FtsIndexStorage.class));
        }

        // Runs last, once the folder info, backup storage and log are set, since it uses all
        // three; the method is final, so a subclass cannot change what runs during construction.
        this.finishReindexOnStart();
    }

    /**
     * <li>Checks reindex state</li>
     * <li>Finish reindex if needed</li>
     * <li>Build backup if reindex was stopped</li>
     * 
     * @return a {@link FtsParamsToBackup} that was used for backup creation
     * or null otherwise
     */
    protected final FtsParamsToBackup finishReindexOnStart() {
        
        List<IKeyValue<String, IDateTime>> folders = indexFolders.listDataFolders();
        // Handled first because the Units lookups below throw on an empty list.
        if (folders.isEmpty()) {
            // reindex never executed yet
            reindexing = false;
            deleteFileRepeater.runtimeRepeat((Act) () -> Fs.deleteFileIfExists(reindexStoppedFile));
            return null;
        }

        // Null here means only one data folder exists, so no reindex is pending.
        String newFolder = Units.getNewIndexFolder(folders);
        if (newFolder == null) {
            // reindex finished before
            reindexing = false;

            if (Fs.fileExists(reindexStoppedFile)) {
                deleteFileRepeater.runtimeRepeat((Act) () -> Fs.deleteFileIfExists(reindexStoppedFile));
            }

            return null;
        }

        // A second folder without a stop marker means a reindex was started and never stopped, so
        // it is taken as still running.
        if (!Fs.fileExists(reindexStoppedFile)) { // ошибка 1: переиндексация может быть запущена позднее, ошибка 2: файл может быть удален позднее, например, предыдущей ветки
            // reindex is running now
            reindexing = true;
            return null;
        }

        String activeFolder = Units.getActiveIndexFolder(folders);

        // The backup is taken from the oldest folder, and the marker is removed only after
        // backupIndex returns, so a failing backup leaves the marker for the next start.
        FtsParamsToBackup params = backupStorage.backupIndex(activeFolder);

        if (Fs.fileExists(reindexStoppedFile)) {
            deleteFileRepeater.runtimeRepeat((Act) () -> Fs.deleteFileIfExists(reindexStoppedFile));
            log.warn(() -> "Reindex '" + indexFolders.getIndexName() + "' finished during server starting.");
        }

        log.warn(() -> "Index '" + indexFolders.getIndexName() + "' data backed up to: " + params.backupFolderPath);

        // reindexStopped stays null, so the next reindexStopped() call reads the marker from disk.
        reindexing = false;
        return params;
    }

    protected void createFoldersIfNotExists() {

        synchronized (syncRoot) {
            // Both null and false lead to the creation below.
            if (indexExists != null && indexExists) {
                return;
            }

            Fs.createPath(indexFolders.getIndexFolder());
            Fs.createPath(indexFolders.getBackupFolder());
            Fs.createPath(indexFolders.getSchemasFolder());

            // A first data folder, named from the current time, is made only for a brand-new
            // index; existing data folders are left alone.
            if (indexFolders.listDataFolders().isEmpty()) {
                Units.createFolder(indexFolders.makeDataFolderPath(DateTime.now()));
            }

            indexExists = true;
        }
    }

    public boolean isIndexExists() {
        synchronized (syncRoot) {
            // Only the first call touches the disk; later calls return the cached answer, a false
            // one included, until createFoldersIfNotExists sets it to true.
            if (indexExists != null) {
                return indexExists;
            }

            indexExists = Units.isIndexExists(indexFolders);
            return indexExists;
        }
    }

    @Override
    public IFtsIndexFoldersInfo getIndexFolders() {
        return indexFolders;
    }

    @Override
    public String getSourceId() {
        return indexFolders.getSourceId();
    }

    @Override
    public String getDbName() {
        // Delegates to the source id of the folder info, not to its getDbName.
        return indexFolders.getSourceId();
    }

    @Override
    public String getIndexName() {
        return indexFolders.getIndexName();
    }

    @Override
    public IFtsSchemaStorage getSchemaStorage() {
        // The layout is created before the storage is handed out, so the schemas folder exists
        // when it is used.
        createFoldersIfNotExists();
        return schemaStorage;
    }

    @Override
    public IFtsBackupStorage getBackupStorage() {
        createFoldersIfNotExists();
        return backupStorage;
    }

    @Override
    public String getActiveIndexFolder() {
        createFoldersIfNotExists();

        // The read lock keeps this listing from overlapping startReindex, which creates the new
        // folder under the write lock.
        reindexSyncRoot.readLock().lock();
        try {
            List<IKeyValue<String, IDateTime>> folders = indexFolders.listDataFolders();
            // Only logs when more than two folders exist; the oldest is still returned.
            Units.checkIndexFoldersCountValid(folders, log);
            return Units.getActiveIndexFolder(folders);
        } finally {
            reindexSyncRoot.readLock().unlock();
        }
    }

    @Override
    public String getNewIndexFolder() {
        createFoldersIfNotExists();

        reindexSyncRoot.readLock().lock();
        try {
            List<IKeyValue<String, IDateTime>> folders = indexFolders.listDataFolders();
            Units.checkIndexFoldersCountValid(folders, log);
            // Null when only the active folder exists, meaning no reindex folder is present.
            return Units.getNewIndexFolder(folders);
        } finally {
            reindexSyncRoot.readLock().unlock();
        }
    }

    @Override
    public MaybeNew<String> startReindex() {
        createFoldersIfNotExists();

        reindexSyncRoot.writeLock().lock();
        try {
            // Already reindexing: the existing new folder is returned as old, so repeated calls
            // change nothing; with no second folder the state is inconsistent and the call fails.
            if (true == reindexing) {

                // Takes the read lock while this thread holds the write lock.
                String newIndexFolder = getNewIndexFolder();
                if (newIndexFolder == null) {
                    throw new FtsReindexException("Reindex mode is in failed state.");
                }

                return MaybeNew.asOld(newIndexFolder);
            }

            // Retried on the I/O exception types given to startReindexRepeater; each try first
            // relists, so a second folder already on disk is reused rather than a third one being
            // made.
            MaybeNew<String> result = startReindexRepeater.runtimeRepeat(() -> {

                String newIndexFolder = getNewIndexFolder();
                if (newIndexFolder != null) {
                    return MaybeNew.asOld(newIndexFolder);
                }

                DateTime time = DateTime.now();
                newIndexFolder = indexFolders.makeDataFolderPath(time);

                // avoid a name clash with a folder created within the same second
                if (Fs.folderExists(newIndexFolder)) {
                    // If the name for the current time is taken, for example by a folder made
                    // earlier in the same second, the time is moved one second on so the new
                    // folder still sorts after the active one.
                    time = time.plusSeconds(1);
                    newIndexFolder = indexFolders.makeDataFolderPath(time);
                }

                Fs.createNewFolder(newIndexFolder);
                return MaybeNew.asNew(newIndexFolder);
            });
            // Set once the folder is there, so a failed start leaves no reindexing without one.
            reindexing = true;
            // A new run starts unstopped, whatever an earlier run left in the flag.
            reindexStopped = false;

            return result;
        } finally {
            reindexSyncRoot.writeLock().unlock();
        }
    }

    @Override
    public boolean reindexing() {

        reindexSyncRoot.readLock().lock();
        // Read under the read lock so the value written by startReindex or finishReindex under the
        // write lock is seen.
        boolean v = reindexing;
        reindexSyncRoot.readLock().unlock();

        return v;
    }

    @Override
    public boolean stopReindex() {
        createFoldersIfNotExists();

        reindexSyncRoot.writeLock().lock();

        try {
            // reindexStopped is safe
            if (!reindexing) {
                // Stopping is only possible while a reindex runs; false means nothing changed.
                return false;
            }

            if (reindexStopped != null && reindexStopped) {
                // Already stopped, so the marker is not written a second time.
                return false;
            }
            try {
                // This marker is what finishReindexOnStart checks after a restart to decide
                // whether to back up the active folder.
                Fs.createNewFile(this.reindexStoppedFile);
                reindexStopped = true;
                return true;
            } catch (IoException e) {
                // If creation fails but the marker exists anyway, the reindex counts as stopped;
                // any other failure is rethrown.
                if (Fs.fileExists(reindexStoppedFile)) {
                    reindexStopped = true;
                    return true;
                }

                throw e;
            }
        } finally {
            reindexSyncRoot.writeLock().unlock();
        }
    }

    @Override
    public boolean reindexStopped() {

        reindexSyncRoot.readLock().lock();
        // Fast path: a known value is returned under the read lock alone.
        if (reindexStopped != null) {
            boolean v = reindexStopped;
            reindexSyncRoot.readLock().unlock();
            return v;
        }

        // The read lock is released before the write lock is taken, so the null check below is
        // repeated because another thread may have filled the value in between.
        reindexSyncRoot.readLock().unlock();
        reindexSyncRoot.writeLock().lock();

        try {
            // refresh control file
            if (reindexStopped == null) {
                reindexStopped = Fs.fileExists(reindexStoppedFile);
            }

            return reindexStopped;
        } finally {
            reindexSyncRoot.writeLock().unlock();
        }
    }

    @Override
    public boolean finishReindex() {
        createFoldersIfNotExists();

        reindexSyncRoot.writeLock().lock();
        try {
            boolean fileExists = Fs.fileExists(reindexStoppedFile);

            if (fileExists) {
                // The marker is removed even when no reindex was running.
                deleteFileRepeater.runtimeRepeat((Act) () -> Fs.deleteFileIfExists(reindexStoppedFile));
            }

            // Reset to unknown so the next reindexStopped call reads the marker file, which is
            // gone now.
            reindexStopped = null;

            if (!reindexing) {
                // Returns true only when this call ended a running reindex; data folders are not
                // touched here.
                return false;
            }

            reindexing = false;
            return true;
        } finally {
            reindexSyncRoot.writeLock().unlock();
        }
    }

    @Override
    public String lockFilePath() {
        return this.indexFolders.getLockFilePath();
    }

    @Override
    public FtsParamsToBackup activeIndexBackupParams() throws FtsReindexException {
        createFoldersIfNotExists();

        reindexSyncRoot.readLock().lock();
        try {
            // A backup is allowed only for a reindex that is running and stopped; a null stop flag
            // counts as not stopped.
            if (!reindexing) {
                throw new FtsReindexException("Reindex mode is switched off.");
            }

            if (reindexStopped == null || false == reindexStopped) {
                throw new FtsReindexException("Reindex must be stopped before backup.");
            }

            // Waits while more than two data folders exist, up to 10 relists 50 ms apart, and then
            // fails.
            List<IKeyValue<String, IDateTime>> folders = Units.waitValidListFolders(indexFolders, 10, 50);

            // Two folders are needed: the active one, which is backed up, and the new one.
            if (Units.getNewIndexFolder(folders) == null) {
                throw new FtsReindexException("Reindex mode is in failed state. Only one index folder found.");
            }

            return backupStorage.makeBackupParams(Units.getActiveIndexFolder(folders));
        } finally {
            reindexSyncRoot.readLock().unlock();
        }
    }

    // region Index removal control feature

    public boolean isIndexRemoved() {
        synchronized (removeSyncRoot) {
            // The disk is read once; afterwards only the cached value is used, so a marker created
            // outside this instance after a false answer is not noticed.
            if (indexRemoved == null) {
                indexRemoved = Fs.fileExists(indexRemovedFile);
            }

            return indexRemoved;
        }
    }

    public boolean setIndexRemoved() {
        createFoldersIfNotExists();

        synchronized (removeSyncRoot) {
            // Returns true only when this call created the marker; an existing marker, found in
            // memory or on disk, gives false.
            if (indexRemoved != null && indexRemoved) {
                return false;
            }

            if (Fs.fileExists(indexRemovedFile)) {
                indexRemoved = true;
                return false;
            }

            Fs.createNewFile(indexRemovedFile);
            indexRemoved = true;
            return true;
        }
    }

    /**
     * Contains operations that works with index data folders on the file system
     */
    @OnlyUnits
    public static class Units {
        
        public static boolean isIndexExists(IFtsIndexFoldersInfo indexFolders) {

            boolean result = true;
            // Each check runs only if the ones before passed, so the data folders are not listed
            // when the index folder is missing.
            result = result && Fs.exists(indexFolders.getIndexFolder());
            result = result && !indexFolders.listDataFolders().isEmpty();
            result = result && Fs.exists(indexFolders.getBackupFolder());
            result = result && Fs.exists(indexFolders.getSchemasFolder());
            
            return result;
        }

        /**
         * A creation failure is ignored when the folder exists afterwards, for example made by
         * another caller at the same time; the path is returned either way.
         */
        public static String createFolder(String folderPath) {
            try {
                Fs.createNewFolder(folderPath);
            } catch (FsException e) {
                if (!Fs.folderExists(folderPath)) {
                    throw e;
                }
            }

            return folderPath;
        }

        public static List<IKeyValue<String, IDateTime>> waitValidListFolders(IFtsIndexFoldersInfo idxFolders, int maxAttempts, int waitGapMillis) {

            List<IKeyValue<String, IDateTime>> folders = idxFolders.listDataFolders();
            // Relists after each sleep while more than two folders remain; with maxAttempts 10 and
            // waitGapMillis 50 it sleeps at most 10 times, about 500 ms, and with 0 attempts it
            // checks once.
            for (int i = 0; i < maxAttempts && folders.size() > 2; ++i, folders = idxFolders.listDataFolders()) {
                ThreadSleep.silent(waitGapMillis);
            }

            if (folders.size() > 2) {
                // Still more than two folders after all attempts.
                throw new FtsReindexException("");
            }

            return folders;
        }

        public static String getNewIndexFolder(IFtsIndexFoldersInfo idxFolders) {
            return getNewIndexFolder(idxFolders.listDataFolders());
        }

        public static String getNewIndexFolder(List<IKeyValue<String, IDateTime>> indexFolders) {
            if (indexFolders.isEmpty()) {
                // An empty list means the layout was never created, which is an error rather than
                // a null result.
                throw new FtsObjectNotInitializedException(FtsIndexStorage.class, "FtsIndexStorage#getNewIndexFolder()");
            }

            // Если нет новой версии (их может быть максимум 2), то значит, переиндексация не запускалась
            if (indexFolders.size() < 2) {
                return null;
            }

            // Element 1 is the second oldest; with more than two folders, any newer ones are
            // ignored.
            return indexFolders.get(1).getKey();
        }

        public static String getActiveIndexFolder(IFtsIndexFoldersInfo idxFolders) {
            return getActiveIndexFolder(idxFolders.listDataFolders());
        }
        
        public static boolean checkIndexFoldersCountValid(List<IKeyValue<String, IDateTime>> indexFolders, ILightLog log) {
            
            // False only for more than two folders; empty and single-folder lists pass.
            if (indexFolders.size() > 2) {
                log.warn(() -> "Index folders count must be 1 or 2. Actual number : " + indexFolders.size() + ", folders: " + indexFolders);
                return false;
            }
            
            return true;
        }
        
        public static String getActiveIndexFolder(List<IKeyValue<String, IDateTime>> indexFolders) {
            if (indexFolders.isEmpty()) {
                throw new FtsObjectNotInitializedException(FtsIndexStorage.class, "FtsIndexStorage#getActiveIndexFolder()");
            }

            // Element 0 is the oldest folder in the sorted list.
            return indexFolders.get(0).getKey();
        }
    }
}
