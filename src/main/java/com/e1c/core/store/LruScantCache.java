package com.e1c.core.store;

import com.e1c.base.KeyValue;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.funcs.Function;
import com.e1c.base.store.ICacheEntry;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

/**
 * A cache of at most maxCacheSize entries, kept in the order of their last use. When it
 * overflows, a recycleRate part of maxCacheSize is freed at once from the least recently used
 * end, so the cache does not pay for an eviction on every insert. An entry used at least
 * minReuseCount times since it was stored or last spared is spared once: its count starts again
 * and it moves to the recently used end. Null values are not stored.
 */
@Threadsafe
public class LruScantCache<K, V> {

	protected static final float defaultRecycleRate = 0.1f;
	protected static final int defaultMinReuseCount = 1;

	protected final int maxCacheSize;
	protected final float recycleRate;
	protected final int minReuseCount;
	protected final LinkedHashMap<K, Entry<K, V>> entries = new LinkedHashMap<>(16, 0.75f, true);

	public LruScantCache(int maxCacheSize) {
		this(maxCacheSize, defaultRecycleRate, defaultMinReuseCount);
	}

	public LruScantCache(int maxCacheSize, float recycleRate, int minReuseCount) {
		this.maxCacheSize = maxCacheSize;
		this.recycleRate = recycleRate;
		this.minReuseCount = minReuseCount;
	}

	@ReturnNull
	public synchronized V get(K key) {
		Entry<K, V> e = entries.get(key);
		if (e == null) {
			return null;
		}
		e.uses++;
		return e.value;
	}

	/**
	 * Returns the stored value, or loads, stores and returns a new one. The load runs under the
	 * cache lock, so one key is never loaded twice at once.
	 */
	public synchronized V computeIfAbsent(K key, Function<K, V> loadValue) {
		Entry<K, V> e = entries.get(key);
		if (e != null) {
			e.uses++;
			return e.value;
		}
		V value;
		try {
			value = loadValue.apply(key);
		} catch (Exception ex) {
			throw ErrorWrap.toRuntimeException(ex);
		}
		if (value != null) {
			entries.put(key, new Entry<>(key, value));
			if (entries.size() > maxCacheSize) {
				recycle(key);
			}
		}
		return value;
	}

	public synchronized void evict(K key) {
		entries.remove(key);
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized int size() {
		return entries.size();
	}

	/**
	 * The least recently used entry, null for an empty cache. Looking at it does not count as a
	 * use.
	 */
	@ReturnNull
	protected synchronized ICacheEntry<K, V> lruEntry() {
		Iterator<Entry<K, V>> it = entries.values().iterator();
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * Looks at up to maxScanCount entries from the least recently used end and evicts those the
	 * condition holds for. Returns the number evicted.
	 */
	protected synchronized int evictLruEntriesIf(int maxScanCount, Predicate<ICacheEntry<K, V>> condition) {
		int evicted = 0;
		int scanned = 0;
		for (Iterator<Entry<K, V>> it = entries.values().iterator(); it.hasNext() && scanned < maxScanCount; scanned++) {
			if (condition.test(it.next())) {
				it.remove();
				evicted++;
			}
		}
		return evicted;
	}

	/**
	 * Frees room from the least recently used end; the entry just stored is kept.
	 */
	protected void recycle(K newestKey) {
		int toFree = Math.max(entries.size() - maxCacheSize, Math.round(maxCacheSize * recycleRate));
		int freed = 0;
		// Spared entries go back to the recently used end after the scan, because the order can
		// not change while iterating.
		List<Entry<K, V>> spared = new ArrayList<>();
		Iterator<Entry<K, V>> it = entries.values().iterator();
		while (freed < toFree && it.hasNext()) {
			Entry<K, V> e = it.next();
			if (e.key.equals(newestKey)) {
				continue;
			}
			it.remove();
			if (minReuseCount > 0 && e.uses >= minReuseCount) {
				e.uses = 0;
				spared.add(e);
			} else {
				freed++;
			}
		}
		for (Entry<K, V> e : spared) {
			entries.put(e.key, e);
		}
		// When too many entries were spared, the overflow is still removed from the least recently
		// used end.
		for (it = entries.values().iterator(); entries.size() > maxCacheSize && it.hasNext();) {
			if (!it.next().key.equals(newestKey)) {
				it.remove();
			}
		}
	}

	protected static class Entry<K, V> extends KeyValue<K, V> implements ICacheEntry<K, V> {
		protected int uses = 0;

		protected Entry(K key, V value) {
			super(key, value);
		}
	}
}
