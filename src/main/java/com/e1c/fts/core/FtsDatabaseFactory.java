/*
 * Builds FtsDatabase objects for storage folders. It loads the folder's db info file, or writes a
 * new one when the file is missing. It then hands that info, the folder description, the
 * outgoing-command target, the shared database config and the root dependencies' dbDeps to the
 * FtsDatabase constructor. Both fields are checked for null in the constructor and never
 * reassigned.
 */
package com.e1c.fts.core;

import com.e1c.core.io.Fs;
import com.e1c.core.locale.LocaleTools;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseFactory;
import com.e1c.fts.api.core.IFtsDbOutgoingCommands;
import com.e1c.fts.api.exception.FtsInvalidConfigurationException;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.storage.FtsDbInfoFile;
import com.e1c.fts.storage.FtsDbInfoFileReader;
import com.e1c.fts.storage.FtsDbInfoFileWriter;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;

import java.util.Objects;

@IsFactory
@Immutable
public class FtsDatabaseFactory implements IFtsDatabaseFactory {

  protected final FtsDatabaseConfig cfg;

  protected final FtsRootDependencies deps;

  public FtsDatabaseFactory(FtsDatabaseConfig cfg, FtsRootDependencies deps) {
    this.cfg = Objects.requireNonNull(cfg);
    this.deps = Objects.requireNonNull(deps);
  }

  @Override
  public IFtsDatabase createFtsDatabase(IFtsDbFilesInfo dbStruct, IFtsDbOutgoingCommands ftsServer) {
    FtsDbInfoFile dbInfoFile = loadDbInfoFile(dbStruct);

    return new FtsDatabase(
      dbInfoFile,
      dbStruct,
      ftsServer,
      cfg,
      deps.dbDeps
    );
  }

  /**
   * An existing file is read and then validated against the folder name. A missing file is created
   * from the db name, with its locale taken from the configured default language code. It is
   * written to disk before returning, so the next load of this folder takes the read branch.
   */
  protected FtsDbInfoFile loadDbInfoFile(IFtsDbFilesInfo dbStruct) {
    String dbInfoFilePath = dbStruct.getDbInfoFilePath();
    if (Fs.fileExists(dbInfoFilePath)) {
      FtsDbInfoFileReader reader = new FtsDbInfoFileReader();
      FtsDbInfoFile info = reader.readDbInfoFile(dbInfoFilePath);
      checkFtsDbInfoFile(info, dbStruct);
      return info;
    }

    FtsDbInfoFile info = new FtsDbInfoFile(new FtsDbInitParams(dbStruct.getDbName()));
    info.locale = LocaleTools.findLocale(cfg.indexConfig.defaultLanguage.code);

    FtsDbInfoFileWriter writer = new FtsDbInfoFileWriter();
    writer.writeDbInfoFile(dbInfoFilePath, info);

    return info;
  }

  protected void checkFtsDbInfoFile(FtsDbInfoFile info, IFtsDbFilesInfo dbStruct) {
    // The source id stored in the file must equal the folder's db name. For example, a file that
    // records source "a" inside the folder of db "b" makes creation fail with
    // FtsInvalidConfigurationException.
    if (!Objects.equals(info.sourceId, dbStruct.getDbName()))
      throw new FtsInvalidConfigurationException("Invalid db name in file: " + dbStruct.getDbInfoFilePath());
  }

}
