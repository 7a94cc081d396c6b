package com.e1c.fts.api.log;

import com.e1c.base.log.ILightLog;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;

/**
 * The logger of a database and the loggers of its indices.
 */
public interface IFtsDbLoggers
{
	ILightLog getDbLogger();

	/**
	 * @throws FtsIndexNotFoundException when no logger was added for the index
	 */
	ILightLog getIndexLogger(String indexName) throws FtsIndexNotFoundException;
}
