package com.e1c.lucene.index;

import com.e1c.meta.Dto;

/**
 * Settings of an index engine.
 */
@Dto
public class IndexEngineConfig implements Cloneable
{
	/**
	 * An idle engine may close its writer and search with a reader alone; the next change opens
	 * the writer again.
	 */
	public boolean allowReadMode = false;

	@Override
	public IndexEngineConfig clone()
	{
		try {
			return (IndexEngineConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
