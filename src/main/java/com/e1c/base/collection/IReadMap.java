package com.e1c.base.collection;

import com.e1c.base.IKeyValue;
import com.e1c.meta.ReturnNull;

/**
 * A map that is only read through this interface; iterates its entries.
 */
public interface IReadMap<K, V> extends Iterable<IKeyValue<K, V>>, IKnownSize {

	@ReturnNull
	V get(Object key);
}
