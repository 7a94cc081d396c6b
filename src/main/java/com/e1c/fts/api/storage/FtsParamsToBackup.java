package com.e1c.fts.api.storage;

import com.e1c.base.time.IDateTime;
import com.e1c.meta.Dto;

/**
 * Which index data folder is moved to which backup folder.
 */
@Dto
public class FtsParamsToBackup
{
	public String indexName;
	public String indexFolderPath;
	public String backupFolderPath;
	public IDateTime backupTime;
}
