package com.e1c.fts.api.core;

public interface IFtsIndexMerger
{
	/**
	 * Merges the segments and expunges deleted documents synchronously.
	 */
	void forceMerge();
}
