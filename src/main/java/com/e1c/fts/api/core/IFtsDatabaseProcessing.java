package com.e1c.fts.api.core;

/**
 * Background or user processing of the indices of a database.
 */
public interface IFtsDatabaseProcessing
{
	/**
	 * Returns false when processing is still running after timeoutMillis.
	 */
	boolean waitForCompletionProcessing(int timeoutMillis);
}
