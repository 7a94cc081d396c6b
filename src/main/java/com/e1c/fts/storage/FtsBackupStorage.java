/*
 * Moves a full-text index's data folder into a timestamped folder under the backup root.
 * backupIndex(String) first builds parameters with makeBackupParams: the index name, the current
 * time, and a target path from makeBackupFolderPath. It then passes them to
 * backupIndex(FtsParamsToBackup), which checks the source and runs the move through
 * moveFolderRepeater. Folder locations, names and the date format all come from the injected index
 * folders info.
 */
package com.e1c.fts.storage;

import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.FolderNotFoundException;
import com.e1c.base.funcs.Act;
import com.e1c.base.time.IDateTime;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.storage.FtsParamsToBackup;
import com.e1c.fts.api.storage.IFtsBackupStorage;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

import java.util.Objects;

public class FtsBackupStorage implements IFtsBackupStorage {
    protected IFtsIndexFoldersInfo indexFolders;
    protected IActionRepeater moveFolderRepeater = new ActionRepeater(10, 100, 500, 1000, 2000);

    public FtsBackupStorage(IFtsIndexFoldersInfo indexFolders) {
        this.indexFolders = Objects.requireNonNull(indexFolders);
    }

    @Override
    public String getBackupFolder() {
        return indexFolders.getBackupFolder();
    }

    @Override
    public String makeBackupFolderPath(String name, IDateTime now) {
        // The backup name is the given name, an underscore and the time formatted with the index's
        // date format. For name "main" it is "main_" followed by that formatted time, placed
        // directly in the backup folder.
        String backupName = name + "_" + indexFolders.getDateFormat().get().format(now);
        return Fn.buildPath(indexFolders.getBackupFolder(), backupName);
    }

    @Override
    public FtsParamsToBackup makeBackupParams(String indexDataPath) {
        FtsParamsToBackup params = new FtsParamsToBackup();
        params.indexName = getIndexName();
        params.indexFolderPath = indexDataPath;
        params.backupTime = DateTime.now();
        // The source folder's own name is the prefix, so backups of different index folders get
        // different names.
        params.backupFolderPath = makeBackupFolderPath(Fn.getFolderName(params.indexFolderPath) , params.backupTime);
        return params;
    }

    @Override
    public FtsParamsToBackup backupIndex(String indexDataPath) {
        return backupIndex( makeBackupParams(indexDataPath) );
    }

    @Override
    public FtsParamsToBackup backupIndex(FtsParamsToBackup params) {
        // A missing source fails at once with FolderNotFoundException instead of entering the
        // repeat loop.
        if( !Fs.folderExists(params.indexFolderPath) )
            throw FolderNotFoundException.notFound(params.indexFolderPath);

        Act moveFolder = () -> {
            try {
                Fs.moveFolder( params.indexFolderPath, params.backupFolderPath);
            } catch (Exception e) {
                // If the move threw but the source is gone and the target exists, the move counts
                // as done. A repeated attempt after a move that reported an error then does not
                // fail.
                boolean alreadyMoved = !Fs.folderExists(params.indexFolderPath) && Fs.folderExists(params.backupFolderPath);
                if (!alreadyMoved)
                    throw e;
            }
        };

        moveFolderRepeater.runtimeRepeat(moveFolder);

        return params;
    }

    @Override
    public String getSourceId() {
        return indexFolders.getSourceId();
    }

    @Override
    public String getDbName() {
        return indexFolders.getDbName();
    }

    @Override
    public String getIndexName() {
        return indexFolders.getIndexName();
    }
}
