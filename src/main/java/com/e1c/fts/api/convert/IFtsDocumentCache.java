package com.e1c.fts.api.convert;

import com.e1c.base.funcs.Function;
import com.e1c.base.id.IId;
import com.e1c.base.time.Duration;
import com.e1c.meta.ReturnNull;

/**
 * Cache of adjusted documents keyed by their unique key.
 */
public interface IFtsDocumentCache
{
	@ReturnNull
	FtsDocCacheEntry get(IId key);

	FtsDocCacheEntry computeIfAbsent(IId key, Function<IId, FtsDocCacheEntry> loadValue);

	void evict(IId key);

	/**
	 * Evicts the entries older than lifeTime.
	 */
	void evictOldEntries(Duration lifeTime);

	void clear();
}
