/*
 * Reads query parameters straight from the map it is given, without copying it, so it sees later
 * changes, such as UriBuilder adding parameters to the map it shares.
 */
package com.e1c.core.net;

import com.e1c.base.net.IUriQueryMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A read view of query parameters held in a map.
 */
public class UriQueryMap implements IUriQueryMap {

	protected final Map<String, String> params;

	public UriQueryMap(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public String get(String name) {
		return params.get(name);
	}

	@Override
	public String get(String name, String defaultValue) {
		String value = params.get(name);
		// A name stored with a null value, which UriBuilder prints without '=', also gets the
		// default.
		return value != null ? value : defaultValue;
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		// The unmodifiable view makes remove and setValue throw, so iteration cannot change the
		// shared map.
		return Collections.unmodifiableMap(params).entrySet().iterator();
	}
}
