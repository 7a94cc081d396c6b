package com.e1c.base;

import java.util.Map;

/**
 * A key with its value.
 */
public interface IKeyValue<K, V> extends Map.Entry<K, V> {
}
