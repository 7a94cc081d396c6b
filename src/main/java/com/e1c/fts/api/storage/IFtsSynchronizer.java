package com.e1c.fts.api.storage;

import com.e1c.base.concurrent.ISharedFile;

/**
 * Wraps storages so that their calls go through a shared file lock.
 */
public interface IFtsSynchronizer
{
	IFtsIndexStorage syncIndexStorage(IFtsIndexStorage storage, ISharedFile sync);

	IFtsSchemaStorage syncSchemaStorage(IFtsSchemaStorage storage, ISharedFile sync);

	IFtsBackupStorage syncBackupStorage(IFtsBackupStorage storage, ISharedFile sync);
}
