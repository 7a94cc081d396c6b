/*
 * Exposes one database's file locations on top of its folder info. The path of its db-info.xml
 * file is computed once in the constructor. For each index it returns the folder info together
 * with whether that index is new. Name, source id, encoder and index names are passed through from
 * the wrapped folder info.
 */
package com.e1c.fts.storage;

import com.e1c.base.MaybeNew;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.Threadsafe;

import java.util.Enumeration;
import java.util.Objects;

@Threadsafe
public class FtsDbFilesInfo implements IFtsDbFilesInfo {
    protected final IFtsDbFoldersInfo dbFolders;
    protected final String dbInfoFilePath;

    public FtsDbFilesInfo(IFtsDbFoldersInfo dbFolders) {
        this.dbFolders = Objects.requireNonNull(dbFolders);
        dbInfoFilePath = Fn.buildPath(dbFolders.getDbFolder(), "db-info.xml");
    }

    @Override
    public String getDbName() {
        return dbFolders.getDbName();
    }

    public String getSourceId() {
        return dbFolders.getSourceId();
    }

    @Override
    public IFtsDbFoldersInfo getDbFolders() {
        return dbFolders;
    }

    public IFileNameEncoder getFnEncoder() {
        return dbFolders.getFnEncoder();
    }

    @Override
    public MaybeNew<IFtsIndexFoldersInfo> getIndexFolders(String indexName) {
        MaybeNew<IFtsIndexFoldersInfo> result = new MaybeNew<>( null, false );
        result.obj = dbFolders.getIndexFolders(indexName);
        // An index counts as new when its folder does not exist on disk yet; the folder info
        // itself is built either way.
        result.isNew = !Fs.folderExists(result.obj.getIndexFolder());
        return result;
    }

    @Override
    public Enumeration<String> getIndexNames() {
        return dbFolders.listIndexNames();
    }

    @Override
    public String getDbInfoFilePath() {
        return dbInfoFilePath;
    }
}
