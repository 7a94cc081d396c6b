/*
 * LRU cache, keyed by document id, of the last adjusted attributes with their time stamps. Each
 * computeIfAbsent records a global last-access time. It then checks the single least-recently-used
 * entry, evicting it if its value is null or older than 60 minutes, unless that value was just
 * returned. evictOldEntries sweeps by a caller-given lifetime.
 */
package com.e1c.fts.convert;

import com.e1c.base.funcs.Function;
import com.e1c.base.id.IId;
import com.e1c.base.store.ICacheEntry;
import com.e1c.base.time.Duration;
import com.e1c.core.store.LruScantCache;
import com.e1c.fts.api.convert.FtsDocCacheEntry;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.meta.Threadsafe;

import java.util.concurrent.atomic.AtomicLong;

@Threadsafe
public class FtsDocumentCache extends LruScantCache<IId, FtsDocCacheEntry> implements IFtsDocumentCache {

	public AtomicLong lastAccessTime = new AtomicLong(System.currentTimeMillis());

	public FtsDocumentCache(int maxCacheSize) {
		super(maxCacheSize);
	}

	public FtsDocumentCache(int maxCacheSize, float recycleRate, int minReuseCount) {
		super(maxCacheSize, recycleRate, minReuseCount);
	}

	@Override
	public FtsDocCacheEntry computeIfAbsent(IId key, Function<IId, FtsDocCacheEntry> loadValue) {
		FtsDocCacheEntry e = super.computeIfAbsent(key, loadValue);
		long now = System.currentTimeMillis();
		lastAccessTime.set(now);
		// At most one extra entry is evicted per call.
		ICacheEntry<IId, FtsDocCacheEntry> entry = super.lruEntry();
		if (entry != null) {
			FtsDocCacheEntry value = entry.getValue();
			if (value == null) {
				super.evict(entry.getKey());
			} else if (value != e) {
				Duration time = Duration.ofMillis(now - value.time);
				if (time.toMinutes() > 60) {
					super.evict(entry.getKey());
				}
			}
		}
		return e;
	}

	@Override
	public void evictOldEntries(Duration lifeTime) {
		long lifeTimeMillis = lifeTime.toMillis();
		long now = System.currentTimeMillis();
		evictLruEntriesIf(Math.max(size(), 1000), entry -> {
			// Age is measured from entry time, which mergePartAttrs refreshes on each hit, so
			// recently merged entries survive.
			long time = now - entry.getValue().time;
			return time > lifeTimeMillis;
		});
	}
}
