package com.e1c.base.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;
import com.e1c.meta.ReturnNull;

import java.io.InputStream;

public interface IBaseHttpRequest {

	IUri getUri();

	/**
	 * The lower-cased path item that follows the handler's context, "" when there is none.
	 */
	String verb();

	/**
	 * The leading path items that name the server (the application name).
	 */
	IReadList<String> baseContextPath();

	/**
	 * Moves the local context forward and gives the first handler registered for it, null when
	 * the path has no more items.
	 */
	@ReturnNull
	HttpHandlerBox getNextHandler();

	IBaseHttpServer getServer();

	String getRemoteAddr();

	/**
	 * The type of the request body, null when the request has none.
	 */
	@ReturnNull
	MimeType getMimeType();

	InputStream getInputStream();
}
