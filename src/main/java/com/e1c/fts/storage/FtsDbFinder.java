/*
 * Locates database folders under a root folder using a path pattern whose one variable segment
 * holds the encoded database name. makeDbLocationInternal fills that segment with the encoded name
 * and splits the path into the part up to the name and the part after it. makeDbLocation returns
 * such a location only when its folder is absent, and findExistingDataBase only when it is
 * present. findDataBases works the other way, matching the pattern on disk and decoding the name
 * segment of each hit.
 */
package com.e1c.fts.storage;

import com.e1c.base.collection.IFlow;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.collection.En;
import com.e1c.core.collection.Flow;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.PathByPattern;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.meta.ReturnNull;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class FtsDbFinder implements IFtsDbFinder {
    protected final String rootFolder;
    protected final FtsDbPathPattern dbPathPattern;
    protected final IFileNameEncoder encoder;

    public FtsDbFinder(IFileNameEncoder encoder, String rootFolder, FtsDbPathPattern dbPathPattern) {
        this.encoder = Objects.requireNonNull(encoder);
        this.rootFolder = Objects.requireNonNull(rootFolder);
        this.dbPathPattern = Objects.requireNonNull(dbPathPattern);
    }

    @ReturnNull
    @Override
    public FtsDbLocation makeDbLocation(String dbName) {
        FtsDbLocation db = makeDbLocationInternal(dbName);
        String fullPath = getFullPath(db);

        // Returns null when the folder already exists, so a location is handed out only for a
        // database not yet on disk.
        if (Fs.folderExists(fullPath))
            return null;

        return db;
    }

    public boolean isAbleToMakeLocation() {
        return true;
    }

    @Override
    public FtsDbLocation findExistingDataBase(String dbName) {
        FtsDbLocation db = makeDbLocationInternal(dbName);
        String fullPath = getFullPath(db);

        if (Fs.folderExists(fullPath))
            return db;

        return null;
    }

    @Override
    public Enumeration<FtsDbLocation> findDataBases() {
        // The folder search runs inside a supplier given to Flow.of; a missing root folder yields
        // an empty result instead of an error.
        IFlow<PathByPattern> folders = Flow.of(() -> {
            try {
                return Fs.findFolderPaths(rootFolder, dbPathPattern.copyPattern());
            } catch (FolderNotFoundException e) {
                // Directory may not exist, it's OK
                return En.empty();
            }
        });

        IFlow<FtsDbLocation> result = folders.map( found -> {
            String decodedDbName;
            try {
                // Folder names the encoder rejects are mapped to null and dropped by the filter
                // below.
                decodedDbName = encoder.decodeName(found.relativePath[dbPathPattern.dbNameIndex()]);
            }
            catch (IllegalFormatException ex) {
                // The Database folder name cannot be decoded
                // This folder cannot be a database folder
                return null;
            }

            int iName = dbPathPattern.dbNameIndex();
            String dbNamePath = dbNameRelativePath(found.relativePath, iName);
            String dbPath = dbRelativePath(found.relativePath, iName);

            return new FtsDbLocation(
                rootFolder,
                dbNamePath,
                dbPath,
                decodedDbName
            );
        } ).filter( Objects::nonNull );

        return result.reduce().getNestedEnumeration();
    }

    protected FtsDbLocation makeDbLocationInternal(String dbName) {
        int iName = dbPathPattern.dbNameIndex();

        String[] path = dbPathPattern.copyPattern();
        // Writes into a copy from copyPattern, so the shared pattern keeps its search segment for
        // later calls.
        path[iName] = encoder.encodeName(dbName);

        String dbNameFolder = dbNameRelativePath(path, iName);
        String dbFolder = dbRelativePath(path, iName);

        return new FtsDbLocation(rootFolder, dbNameFolder, dbFolder, dbName);
    }

    protected String getFullPath(FtsDbLocation db) {
        return Fn.buildPath(db.rootFolderPath, db.dbNameRelativePath, db.dbDataRelativePath);
    }

    protected String dbNameRelativePath(String[] path, int iDbName) {
        // With pattern ["dbs", "*", "data"] and name index 1, the name part is the first two
        // items, dbs and the encoded name, and dbRelativePath gives data.
        List<String> namePathItems = Arrays.asList(path).subList(0, iDbName + 1);
        return Fn.buildPath(namePathItems);
    }

    protected String dbRelativePath(String[] path, int iDbName) {
        List<String> dbPathItems = Arrays.asList(path).subList(iDbName + 1, path.length);
        return Fn.buildPath(dbPathItems);
    }

}
