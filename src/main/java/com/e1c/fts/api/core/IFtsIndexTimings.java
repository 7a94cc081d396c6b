package com.e1c.fts.api.core;

import com.e1c.meta.UnixMillis;

public interface IFtsIndexTimings
{
	@UnixMillis
	long lastUpdatedTimePoint();

	/**
	 * 0 when no document was added yet.
	 */
	@UnixMillis
	long lastAddedDocumentsTimePoint();
}
