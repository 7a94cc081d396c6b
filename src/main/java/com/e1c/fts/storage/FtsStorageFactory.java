/*
 * Builds the storage objects for one index: a schema storage, a backup storage and an index
 * storage that uses both, each wrapped in a synchronizer when a shared file lock is given. Reader,
 * writer and log manager come from suppliers that are called again for each storage created, so
 * the factory holds no per-index state.
 */
package com.e1c.fts.storage;

import com.e1c.base.concurrent.ISharedFile;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.IFtsDocSchemaReader;
import com.e1c.fts.api.model.IFtsDocSchemaWriter;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.fts.api.storage.IFtsStorageFactory;
import com.e1c.fts.api.storage.IFtsSynchronizer;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.Stateless;

import java.util.Objects;
import java.util.function.Supplier;

@Stateless
@IsFactory
public class FtsStorageFactory implements IFtsStorageFactory
{
	protected Supplier<IFtsDocSchemaReader> docSchemaReader;
	protected Supplier<IFtsDocSchemaWriter> docSchemaWriter;
	protected Supplier<IFtsLogManager> logManager;
	
	public FtsStorageFactory(
			Supplier<IFtsDocSchemaReader> docSchemaReader, 
			Supplier<IFtsDocSchemaWriter> docSchemaWriter, 
			Supplier<IFtsLogManager> logManager)
	{
		this.docSchemaReader = Objects.requireNonNull(docSchemaReader);
		this.docSchemaWriter = Objects.requireNonNull(docSchemaWriter);
		this.logManager = Objects.requireNonNull(logManager);
	}
	
	public IFtsSchemaStorage createFtsSchemaStorage(String schemaStorageFolder, @Nullable ISharedFile lock)
	{
		// Without a lock the plain storage is returned; with one, a new synchronizer wraps it on
		// each call.
		IFtsSchemaStorage storage = createFtsSchemaStorage(schemaStorageFolder);
		
		if (lock != null)
		{
			IFtsSynchronizer sync = createSynchronizer();
			storage = sync.syncSchemaStorage(storage, lock);			
		}
		
		return storage;
	}
	
	public IFtsSynchronizer createSynchronizer()
	{
		return new FtsSynchronizer();
	}

	public IFtsBackupStorage createFtsBackupStorage(IFtsIndexFoldersInfo indexFolders, @Nullable ISharedFile lock)
	{
		IFtsBackupStorage backup = new FtsBackupStorage(indexFolders);
		
		if (lock != null)
		{
			IFtsSynchronizer sync = createSynchronizer();
			backup = sync.syncBackupStorage(backup, lock);			
		}
		
		return backup;
	}
	
	@Override
	public IFtsIndexStorage createFtsIndexStorage(IFtsIndexFoldersInfo indexFolders, @Nullable ISharedFile lock)
	{
		// The same lock, if any, guards the schema and backup storages and then the index storage
		// built on them, so the index storage's wrapper sits over inner parts that are wrapped
		// too.
		IFtsSchemaStorage schemaStorage = createFtsSchemaStorage(indexFolders.getSchemasFolder(), lock);
		IFtsBackupStorage backupStorage = createFtsBackupStorage(indexFolders, lock);
		
		// Loggers are looked up by the index's source id through the log manager at creation time.
		IFtsDbLoggers dbLogs = logManager.get().getDbLoggers(indexFolders.getSourceId());
		IFtsIndexStorage indexStorage = new FtsIndexStorage(indexFolders, backupStorage, schemaStorage, dbLogs);
		
		if (lock != null)
		{
			IFtsSynchronizer sync = createSynchronizer();
			indexStorage = sync.syncIndexStorage(indexStorage, lock);			
		}
		
		return indexStorage;
	}
	
	/*****************************************************************************************************
	 * MISC
	 */
	
	public IFtsSchemaStorage createFtsSchemaStorage(String schemaStorageFolder)
	{
		// Returns an unsynchronized storage with a fresh reader and writer from the suppliers; the
		// two-argument overload adds the lock.
		return new FtsSchemaStorage(schemaStorageFolder, docSchemaReader.get(), docSchemaWriter.get());
	}
}
