/*
 * Snapshot of one index's state as counts, flags and the last update time, tied to the database
 * and index names.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

@Dto
public class FtsIndexState {
	public String dbName;
	public String indexName;
	public long externalRefsCount;
	public long numAvailableDocs;
	public long numReindexedDocs;
	public boolean reindexMode;
	/**
	 * Reads and writes use separate engines.
	 */
	public boolean splitMode;
	public long lastUpdatedTime;
}
