/*
 * Derives every folder of one database from its location. The database folder is the root, name
 * part and data part joined. Its indices and logs subfolders sit inside it, with one folder per
 * index named by the encoded index name. All paths except the log folder are computed once in the
 * constructor. listIndexNames reverses the naming by decoding the names of the index folders found
 * on disk.
 */
package com.e1c.fts.storage;

import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.collection.En;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;
import com.e1c.meta.Threadsafe;

import java.util.Enumeration;
import java.util.Objects;

@Threadsafe
public class FtsDbFoldersInfo implements IFtsDbFoldersInfo {
    protected final String sourceId;
    protected final IFileNameEncoder fnEncoder;
    protected final String rootFolder;
    protected final String dbFolder;
    protected final String indicesFolder;

	public FtsDbFoldersInfo(FtsDbLocation dbLocation, IFileNameEncoder fnEncoder) {
        this.fnEncoder = Objects.requireNonNull(fnEncoder);
        // The location's database name serves as both the source id and the database name returned
        // below.
        this.sourceId = dbLocation.dbName;
        this.rootFolder = dbLocation.rootFolderPath;
        this.dbFolder = Fn.buildPath(dbLocation.rootFolderPath, dbLocation.dbNameRelativePath, dbLocation.dbDataRelativePath);
        this.indicesFolder = Fn.buildPath(this.dbFolder, "indices");
    }

    @Override
    public String getDbFolder() {
        return dbFolder;
    }

    @Override
    public String getRootFolder() {
        return rootFolder;
    }

    @Override
    public String getDbName() {
        return sourceId;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String getLogFolder() {
        return Fn.buildPath(getDbFolder(), "logs");
    }

    @Override
    public Enumeration<String> listIndexNames() {
        String folder = getIndicesFolder();

        // A database with no indices folder yet reports no index names rather than failing on the
        // listing.
        if(!Fs.folderExists(folder)) {
            return En.empty();
        }

        return En.map(Fs.listFolders(folder), (String indexFolder) -> {
            String folderName = Fn.getFileName(indexFolder);
            String indexName = fnEncoder.decodeName(folderName);
            return indexName;
        } );
    }

    @Override
    public String getIndicesFolder() {
        return indicesFolder;
    }

    @Override
    public IFtsIndexFoldersInfo getIndexFolders(String indexName) {
        String indexFolder = Fn.buildPath( getIndicesFolder(), fnEncoder.encodeName(indexName) );
        // Besides its own folder and name, each index folder info receives this database's folder,
        // source id and log folder.
        return new FtsIndexFoldersInfo(dbFolder, sourceId, getLogFolder() , indexFolder, indexName);
    }

    @Override
    public IFileNameEncoder getFnEncoder() {
        return fnEncoder;
    }
}
