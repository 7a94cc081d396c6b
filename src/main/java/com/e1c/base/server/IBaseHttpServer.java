package com.e1c.base.server;

import com.e1c.base.collection.IReadList;

public interface IBaseHttpServer {

	/**
	 * True when the first item of the base path is the application name.
	 */
	boolean hasAppName();

	/**
	 * "" when the server has no application name.
	 */
	String getAppName();

	/**
	 * The path items of the server's base address; requests must start with them.
	 */
	IReadList<String> baseContextPath();

	IHttpHandlerProvider getHandlerProvider();

	/**
	 * Stops the server and waits for its threads.
	 */
	void stop();
}
