/*
 * Maps context paths to HTTP handlers. register stores each handler in a RouteMap under a
 * normalized path, and the two getHandler overloads look it up by a split path list or by a plain
 * string.
 */
package com.e1c.fts.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.IHttpHandlerRegistrar;
import com.e1c.core.io.Fn;
import com.e1c.core.net.RouteMap;
import com.e1c.core.text.Str;

public class HttpHandlerProvider implements IHttpHandlerProvider, IHttpHandlerRegistrar {

	protected RouteMap<HttpHandlerBox> routeMap = new RouteMap<>();
	
	@Override
	public void register(String contextPath, HttpHandlerBox handler) {
		// Null becomes an empty string, then the ends are trimmed of characters for which
		// Fn::isFileSeparator holds. This means "/search/" and "search" are stored under the same
		// key.
		contextPath = Str.trim(Str.nullToEmpty(contextPath), Fn::isFileSeparator);
		routeMap.put(contextPath, handler);
	}
	 
	@Override
	public HttpHandlerBox getHandler(IReadList<String> localPath) {
		return routeMap.get(localPath);
	}

	@Override
	public HttpHandlerBox getHandler(String localPath) {
		return routeMap.get(localPath);
	}

}
