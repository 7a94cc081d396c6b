package com.e1c.fts.api.core;

/**
 * Commands a database sends to the server that holds it.
 */
public interface IFtsDbOutgoingCommands
{
	void removeAllLogs(String dbName);

	/**
	 * Closes the resources of the server linked to the database, such as its loggers.
	 */
	void closeLinkedResources(String dbName);
}
