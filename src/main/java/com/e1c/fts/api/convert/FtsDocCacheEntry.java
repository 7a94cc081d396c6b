package com.e1c.fts.api.convert;

import com.e1c.fts.api.model.FtsAttr;
import com.e1c.meta.UnixMillis;

import java.util.Map;

/**
 * The last adjusted attributes of a document, kept for its next partial update.
 */
public class FtsDocCacheEntry
{
	public Map<String, FtsAttr> attrs;
	/**
	 * When the entry was stored or last read.
	 */
	@UnixMillis
	public volatile long time;
}
