package com.e1c.fts.api.core;

import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

/**
 * Chooses the one database of the server whose forced merge may start.
 */
public interface IFtsServerMergeManager
{
	@ReturnNull
	IFtsDatabase findPreferredDb(@UnixMillis long time);
}
