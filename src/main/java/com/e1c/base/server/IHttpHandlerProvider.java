package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

/**
 * Finds the handler for a local path (the path items after the server's base path).
 */
@Threadsafe
public interface IHttpHandlerProvider {

	@ReturnNull
	HttpHandlerBox getHandler(IReadList<String> localPath);

	/**
	 * localPath is a '/' separated path such as "search/fragments".
	 */
	@ReturnNull
	HttpHandlerBox getHandler(String localPath);
}
