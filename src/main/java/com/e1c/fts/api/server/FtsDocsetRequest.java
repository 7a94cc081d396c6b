package com.e1c.fts.api.server;

import java.io.InputStream;

/**
 * A docset in the serialized form.
 */
public class FtsDocsetRequest extends FtsBaseRequest
{
	public InputStream data;
}
