package com.e1c.base.net;

import com.e1c.base.collection.IReadList;

/**
 * A URI split into scheme, host, port, path items and query parameters. Path items are the parts
 * of the path between '/' separators; each of them may be a function such as "src(db1)".
 */
public interface IUri {

	String getHost();

	/**
	 * -1 when no port is given.
	 */
	int getPort();

	/**
	 * The path items joined by '/', without a leading '/'.
	 */
	String getPath();

	IReadList<String> getPathItems();

	/**
	 * Every path item read as a function: "take(10)" gives take with the argument "10", an item
	 * without brackets gives a function without arguments.
	 */
	@Deprecated
	IUriFuncMap getFunctionMap();

	@Deprecated
	IUriQueryMap getQueryParamsMap();
}
