package com.e1c.fts.api.search;

import com.e1c.meta.UnixMillis;

public interface IFtsSearchTimings
{
	/**
	 * 0 when nothing was searched yet.
	 */
	@UnixMillis
	long lastQueryTimePoint();
}
