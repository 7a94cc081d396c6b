/*
 * Wraps index, schema and backup storages so that calls touching shared index state run while a
 * reference opened on a shared file is held: Read for queries and Read_Write for changes. Each
 * sync method returns a storage as is if it was already wrapped with the very same file. It throws
 * if the storage was wrapped with another file, and otherwise builds a new wrapper. The index
 * wrapper hands out its schema and backup storages through the same synchronizer and file, so all
 * three use one shared file. Several getters and checks call straight through without opening the
 * file.
 */
package com.e1c.fts.storage;

import com.e1c.base.ISharedRef;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.ISharedFile;
import com.e1c.base.concurrent.ISynchronized;
import com.e1c.base.io.AccessMode;
import com.e1c.base.time.IDateTime;
import com.e1c.core.Lazy;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.storage.FtsParamsToBackup;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.fts.api.storage.IFtsSynchronizer;
import com.e1c.meta.Threadsafe;

import java.util.Set;

@Threadsafe public class FtsSynchronizer implements IFtsSynchronizer {

	@Override
	public IFtsIndexStorage syncIndexStorage(IFtsIndexStorage storage, ISharedFile sync) {
		// The file check compares references, so a distinct but equal ISharedFile still counts as
		// a different file and leads to the exception.
		if (storage instanceof SyncFtsIndexStorage) {
			SyncFtsIndexStorage synced = (SyncFtsIndexStorage) storage;
			if (synced.sync == sync) {
				return storage;
			} else {
				throw new UnsupportedOperationException(
						"Double synchronization is not supported for IFtsIndexStorage.");
			}
		} else {
			// Passing this lets the wrapper route its schema and backup storages back through
			// syncSchemaStorage and syncBackupStorage of this synchronizer.
			return new SyncFtsIndexStorage(this, storage, sync);
		}		
	}
	
	@Override
	public IFtsSchemaStorage syncSchemaStorage(IFtsSchemaStorage storage, ISharedFile sync) {
		if (storage instanceof SyncFtsSchemaStorage) {
			SyncFtsSchemaStorage synced = (SyncFtsSchemaStorage) storage;
			if (synced.sync == sync) {
				return storage;
			} else {
				throw new UnsupportedOperationException(
						"Double synchronization is not supported for IFtsSchemaStorage.");
			}
		} else {
			return new SyncFtsSchemaStorage(storage, sync);
		}
	}
	
	@Override
	public IFtsBackupStorage syncBackupStorage(IFtsBackupStorage storage, ISharedFile sync) {
		if (storage instanceof SyncFtsBackupStorage) {
			SyncFtsBackupStorage synced = (SyncFtsBackupStorage) storage;
			if (synced.sync == sync) {
				return storage;
			} else {
				throw new UnsupportedOperationException(
						"Double synchronization is not supported for IFtsBackupStorage.");
			}
		} else {
			return new SyncFtsBackupStorage(storage, sync);
		}		
	}
	
	protected static class SyncFtsIndexStorage implements IFtsIndexStorage, ISynchronized {
		
		protected IFtsIndexStorage storage;
		protected ISharedFile sync;
		
		/**
		 * Both children are wrapped on the first get, not in the constructor. If the inner storage
		 * already returns a wrapper bound to the same file, that wrapper is reused. If it is bound
		 * to another file, that get throws UnsupportedOperationException.
		 */
		protected Lazy<IFtsSchemaStorage> schemaStorage;
		protected Lazy<IFtsBackupStorage> backupStorage;

		public SyncFtsIndexStorage(FtsSynchronizer synchronizer, IFtsIndexStorage storage, ISharedFile sync) {
			this.storage = storage;
			this.sync = sync;
			// The lambda captures the constructor arguments, so storage.getSchemaStorage() runs
			// only on the first call to getSchemaStorage of this wrapper.
			this.schemaStorage = new Lazy<>(() -> synchronizer.syncSchemaStorage(storage.getSchemaStorage(), sync));
			this.backupStorage = new Lazy<>(() -> synchronizer.syncBackupStorage(storage.getBackupStorage(), sync));
		}

		@Override
		public IFtsIndexFoldersInfo getIndexFolders() {
			return storage.getIndexFolders();
		}
		
		@Override
		public String getSourceId() {
			return storage.getSourceId();
		}

		@Override
		public String getDbName() {
			return storage.getDbName();
		}

		@Override
		public String getIndexName() {
			return storage.getIndexName();
		}
		
		@Override
		public IFtsSchemaStorage getSchemaStorage() {
			return schemaStorage.get();
		}
		
		@Override
		public IFtsBackupStorage getBackupStorage() {
			return backupStorage.get();
		}
		
		@Override
		public String getActiveIndexFolder() {
			// Try-with-resources closes the reference after the delegated call returns or throws,
			// so the shared file is released on both paths.
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.getActiveIndexFolder();
			}
		}
		@Override
		public String getNewIndexFolder() {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.getNewIndexFolder();
			}
		}
		@Override
		public MaybeNew<String> startReindex() {
			// Starting, stopping and finishing a reindex open the file with Read_Write, while
			// status queries such as reindexing only use Read.
			try(ISharedRef ref = sync.open(AccessMode.Read_Write)) {
				return storage.startReindex();
			}
		}
		
		@Override
		public boolean reindexing() {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.reindexing();
			}
		}
		
		@Override
		public boolean stopReindex() {
			try(ISharedRef ref = sync.open(AccessMode.Read_Write)) {
				return storage.stopReindex();
			}
		}
		
		@Override
		public boolean finishReindex() {
			try(ISharedRef ref = sync.open(AccessMode.Read_Write)) {
				return storage.finishReindex();
			}
		}
		
		/**
		 * Delegates without opening the shared file, unlike reindexing above.
		 */
		@Override
		public boolean reindexStopped() {
			return storage.reindexStopped();
		}
		
		@Override
		public String lockFilePath() {
			return storage.lockFilePath();
		}
		
		@Override
		public FtsParamsToBackup activeIndexBackupParams() {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.activeIndexBackupParams();
			}
		}
	}
	
	protected static class SyncFtsSchemaStorage implements IFtsSchemaStorage, ISynchronized {

		/**
		 * Every schema write (saveSchema, removeSchema) opens the file Read_Write and every load
		 * opens it Read; isSchemaExists delegates without it.
		 */
		protected IFtsSchemaStorage storage;
		protected ISharedFile sync;

		public SyncFtsSchemaStorage(IFtsSchemaStorage storage, ISharedFile sync) {
			this.storage = storage;
			this.sync = sync;
		}
		
		@Override
		public void saveSchema(IFtsDocSchema schema) {
			try(ISharedRef ref = sync.open(AccessMode.Read_Write)) {
				storage.saveSchema(schema);
			}
		}
		
		@Override
		public void removeSchema(int schemaVersion) {
			try(ISharedRef ref = sync.open(AccessMode.Read_Write)) {
				storage.removeSchema(schemaVersion);
			}
		}
		
		@Override
		public ILineList<IFtsDocSchema> loadSchemas() {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.loadSchemas();
			}
		}
		
		@Override
		public IFtsDocSchema loadSchema(int schemaVersion) {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.loadSchema(schemaVersion);
			}
		}

		@Override
		public boolean isSchemaExists(int schemaVersion) {
			return storage.isSchemaExists(schemaVersion);
		}
		
		@Override
		public ILineList<IFtsDocSchema> loadSchemas(Set<Integer> skipVersions) {
			try(ISharedRef ref = sync.open(AccessMode.Read)) {
				return storage.loadSchemas(skipVersions);
			}
		}

	}
	
	protected static class SyncFtsBackupStorage implements IFtsBackupStorage, ISynchronized {
		
		protected IFtsBackupStorage storage;
		protected ISharedFile sync;
		
		/**
		 * Only the two backupIndex overloads open the shared file; path and parameter building and
		 * the name getters delegate directly.
		 */
		public SyncFtsBackupStorage(IFtsBackupStorage storage, ISharedFile sync) {
			this.storage = storage;
			this.sync = sync;
		}

		@Override
		public String getBackupFolder() {
			return storage.getBackupFolder();
		}

		@Override
		public String makeBackupFolderPath(String prefix, IDateTime now) {
			return storage.makeBackupFolderPath(prefix, now);
		}

		@Override
		public FtsParamsToBackup makeBackupParams(String indexDataPath) {
			return storage.makeBackupParams(indexDataPath);
		}

		@Override
		public FtsParamsToBackup backupIndex(String indexDataPath) {
			// The resource variable is named sync and shadows the field inside the block, so the
			// field is reached as this.sync.
			try (ISharedRef sync = this.sync.open(AccessMode.Read_Write)) {
				return storage.backupIndex(indexDataPath);
			}
		}

		@Override
		public FtsParamsToBackup backupIndex(FtsParamsToBackup params) {
			try (ISharedRef sync = this.sync.open(AccessMode.Read_Write)) {
				return storage.backupIndex(params);
			}
		}

		@Override
		public String getSourceId() {
			return storage.getSourceId();
		}

		@Override
		public String getDbName() {
			return storage.getDbName();
		}

		@Override
		public String getIndexName() {
			return storage.getIndexName();
		}
		
	}
	
}
