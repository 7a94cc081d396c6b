package com.e1c.fts.api.core;

import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

import java.util.Locale;

/**
 * Parameters of a new database.
 */
@Dto
public class FtsDbInitParams implements Cloneable
{
	public String sourceId;
	/**
	 * Expected size in bytes; 0 or less means unknown.
	 */
	public long estimatedSize = 0;
	/**
	 * Null means the configured default language, Locale.ROOT means no language.
	 */
	@Nullable
	public Locale locale;
	/**
	 * Null means the default tokenizer.
	 */
	@Nullable
	public FtsTokenizer tokenizer;
	public boolean strictSearch = true;

	public FtsDbInitParams()
	{
	}

	public FtsDbInitParams(String sourceId)
	{
		this.sourceId = sourceId;
	}

	@Override
	public FtsDbInitParams clone()
	{
		try
		{
			return (FtsDbInitParams)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
