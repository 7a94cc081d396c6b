package com.e1c.fts.api.server;

import com.e1c.base.net.MimeType;

/**
 * A request to index data into a database.
 */
public abstract class FtsBaseRequest
{
	public String sourceId;
	public MimeType mimeType;
}
