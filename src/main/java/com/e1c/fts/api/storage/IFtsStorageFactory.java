package com.e1c.fts.api.storage;

import com.e1c.base.concurrent.ISharedFile;
import com.e1c.meta.Nullable;

public interface IFtsStorageFactory
{
	/**
	 * With a lock, every call that touches the files goes through it.
	 */
	IFtsIndexStorage createFtsIndexStorage(IFtsIndexFoldersInfo indexFolders, @Nullable ISharedFile lock);
}
