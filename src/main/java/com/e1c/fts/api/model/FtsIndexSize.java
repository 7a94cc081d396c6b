package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

/**
 * Folder sizes of an index in bytes; newIndexSize is set only while a reindex fills a new folder.
 */
@Dto
public class FtsIndexSize {
	public String dbName;
	public String indexName;
	public long activeIndexSize;
	public long newIndexSize;
}
