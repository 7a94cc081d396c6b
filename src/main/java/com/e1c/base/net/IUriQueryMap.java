package com.e1c.base.net;

import com.e1c.meta.ReturnNull;

import java.util.Map;

/**
 * Decoded query parameters of a URI in the order they were given.
 */
public interface IUriQueryMap extends Iterable<Map.Entry<String, String>> {

	@ReturnNull
	String get(String name);

	String get(String name, String defaultValue);
}
