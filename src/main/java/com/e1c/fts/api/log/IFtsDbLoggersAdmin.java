package com.e1c.fts.api.log;

public interface IFtsDbLoggersAdmin
{
	/**
	 * Keeps an existing logger of the index.
	 */
	void addIndexLogger(String indexName);

	void removeIndexLogger(String indexName);
}
