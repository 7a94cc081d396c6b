/*
 * Derives every on-disk path of one full-text index from its index folder, and names its data
 * folders with the "index_" prefix followed by a timestamp. makeDataFolderPath writes such names
 * with the shared date formatter, and extractIndexDate reads the timestamp back with the same
 * formatter, so names made here can be parsed again. listDataFolders scans the index folder and
 * keeps only children whose names carry the prefix and a parsable date. It returns them as
 * path–date pairs sorted oldest first. All state is final and set in the constructor.
 */
package com.e1c.fts.storage;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.exception.ParseException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.io.Fn;
import com.e1c.core.io.FnFilter;
import com.e1c.core.io.Fs;
import com.e1c.core.time.DateFormatters;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public class FtsIndexFoldersInfo implements IFtsIndexFoldersInfo {

    protected final String dbFolder;
    protected final String logFolder;
    protected final String indexFolder;
    protected final String schemaFolder;
    protected final String indexName;
    protected final String dbName;
    protected final String lockFile;
    protected final String backupFolder;
    
    /**
     * Only children whose names start with this prefix are treated as data folders by
     * listDataFolders.
     */
    protected static final String indexPrefix = "index_";
    /**
     * Shared by makeDataFolderPath and extractIndexDate; get() is called on each use rather than
     * one DateFormat instance being kept.
     */
    protected static final Supplier<DateFormat> dateFormat = DateFormatters.Iso8601_Compact;

    public FtsIndexFoldersInfo(String dbFolder, String dbName, //
                               String logFolder, String indexFolder, String indexName) {
        
        // All five arguments are required; a null one fails here with a NullPointerException
        // before any derived path is built.
        this.indexName = Objects.requireNonNull(indexName);
        this.dbName = Objects.requireNonNull(dbName);
        this.dbFolder = Objects.requireNonNull(dbFolder);
        this.logFolder = Objects.requireNonNull(logFolder);
        this.indexFolder = Objects.requireNonNull(indexFolder);
        
        // The schemas, backup and lock paths all sit under the index folder, so they follow it
        // wherever it is placed.
        schemaFolder = Fn.buildPath(indexFolder, "meta", "schemas");
        backupFolder = Fn.buildPath(indexFolder, "backup");
        lockFile = Fn.buildPath(indexFolder, "lock");
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public String getDbName() {
        return dbName;
    }
    
    @Override
    public String getSourceId() {
        // The source id is the database name itself.
        return getDbName();
    }

    @Override
    public String getIndexFolder() {
        return indexFolder;
    }

    @Override
    public String getLockFilePath() {
        return lockFile;
    }

    public String getLogFolder() {
        return logFolder;
    }

    @Override
    public String getSchemasFolder() {
        return schemaFolder;
    }

    @Override
    public String makeDataFolderPath(IDateTime now) {
        // The name is the prefix plus the formatted time, so a later time gives a folder that
        // listDataFolders sorts after the earlier ones.
        String folderName = indexPrefix + dateFormat.get().format(now);
        return Fn.buildPath(getIndexFolder(), folderName);
    }
    
    @Override
    public Supplier<DateFormat> getDateFormat() {
        return dateFormat;
    }

    @Override
    public String getBackupFolder() {
        return backupFolder;
    }

    @Override
    public List<IKeyValue<String, IDateTime>> listDataFolders() {

        List<IKeyValue<String, IDateTime>> folders = new ArrayList<>();
        // Matches are collected into the list as a side effect; a name with the prefix but an
        // unparsable date is dropped without error.
        final FnFilter nameFilter = (path, name) -> {
            if (name.startsWith(indexPrefix)) {

                try {
                    IDateTime date = extractIndexDate(name);
                    String folder = Fn.buildPath(path, name);
                    folders.add(KeyValue.of(folder, date));
                } catch (com.e1c.base.exception.ParseException e) {
                    // folders with malformed names are skipped
                }
            }
            // The filter's own result is always false; matches are kept only in the list built
            // above.
            return false;
        };

        try {
            // A missing index folder leaves the list empty instead of failing.
            Fs.listChildren(getIndexFolder(), nameFilter);
        } catch (FolderNotFoundException e) {
            // nothing to do here
        }

        // Ascending by date, so element 0 is the oldest folder; FtsIndexStorage treats it as the
        // active folder and element 1 as the new one. Equal dates keep listing order because
        // Collections.sort is stable.
        Collections.sort(folders, (o1, o2) -> {
            return o1.getValue().compareTo(o2.getValue());
        });

        return folders;
    }

    /**
     * @param indexFolder - index data folder path
     * @return {@link IDateTime}
     * @throws ParseException if data folder has incorrect name
     */
    public static IDateTime extractIndexDate(String indexFolder) throws ParseException {
        // The last underscore is used, so for "index_" plus a timestamp without underscores, only
        // the timestamp is parsed.
        int pos = indexFolder.lastIndexOf('_');
        if (pos == -1) {
            throw new ParseException("Illegal format of the index folder name. Character '_' is missing: " + indexFolder);
        }

        try {
            String dateStr = indexFolder.substring(pos + 1);
            Date date = dateFormat.get().parse(dateStr);
            return DateTime.of(date);
        } catch (java.text.ParseException e) {
            // The checked java.text exception is wrapped in the project's ParseException, which
            // listDataFolders catches to skip the folder.
            throw new ParseException("Illegal format of the index folder name.", e);
        }
    }
}
