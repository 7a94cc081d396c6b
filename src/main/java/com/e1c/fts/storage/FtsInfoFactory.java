/*
 * Builds the database finder and the database folder and file info objects, handing each the same
 * path pattern or file-name encoder held by the factory. createDbFilesInfo for a location first
 * builds the folder info with this encoder and then wraps it, so both overloads end in the same
 * kind of files info.
 */
package com.e1c.fts.storage;

import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.text.Str;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.fts.api.storage.IFtsDbFoldersInfo;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.meta.Fast;
import com.e1c.meta.IsFactory;

import java.util.Objects;

@IsFactory
public class FtsInfoFactory implements IFtsInfoFactory {

    /**
     * Need for folder name encoding/decoding
     */
    protected IFileNameEncoder fileNameEncoder;

    /**
     * Passed to every finder created here; it is not reassigned in this class.
     */
    protected FtsDbPathPattern dbPathPattern;

    /**
     * 
     * @param dbPathPattern - full database folder path pattern that contains '?*'
     * substring on its place where database RefId must be located.
     * 
     * Example of db folder for path pattern {ROOT}/db/?* is {ROOT}/db/{DB_REF_ID}
     */
    public FtsInfoFactory(FtsDbPathPattern dbPathPattern, IFileNameEncoder fileNameEncoder) {
        // Both arguments are required; a null one fails with a NullPointerException.
        this.dbPathPattern = Objects.requireNonNull(dbPathPattern);
        this.fileNameEncoder = Objects.requireNonNull(fileNameEncoder);
    }

    public FtsInfoFactory(IFileNameEncoder fileNameEncoder) {
        // Default pattern built from the segments "db" and "?*".
        this(new FtsDbPathPattern(Str.arr("db", "?*"), 1), fileNameEncoder);
    }

    public IFileNameEncoder getFileNameEncoder() {
        return fileNameEncoder;
    }

    @Override
    @Fast(10)
    public IFtsDbFinder createDbFinder(String rootFolder) {
        // Each call builds a new finder over the given root folder.
        return new FtsDbFinder(fileNameEncoder, rootFolder, dbPathPattern);
    }

    public IFtsDbFoldersInfo createDbFoldersInfo(FtsDbLocation dbLocation) {
        return new FtsDbFoldersInfo(dbLocation, fileNameEncoder);
    }

    public IFtsDbFilesInfo createDbFilesInfo(IFtsDbFoldersInfo dbFoldersInfo) {
        return new FtsDbFilesInfo(dbFoldersInfo);
    }
    
    @Override
    public IFtsDbFilesInfo createDbFilesInfo(FtsDbLocation dbLocation) {
        // Same result as creating the folder info first and passing it to the other overload.
        IFtsDbFoldersInfo dbFolders = createDbFoldersInfo(dbLocation);
        return this.createDbFilesInfo(dbFolders);
    }
}
