package com.e1c.fts.api.server;

import com.e1c.fts.api.model.FtsEvent;

import java.io.InputStream;
import java.util.Map;

/**
 * One file as one document with the given attributes.
 */
public class FtsFileRequest extends FtsBaseRequest
{
	public String indexName;
	/**
	 * Attribute values by attribute id.
	 */
	public Map<String, String> attrs;
	public FtsEvent event;
	/**
	 * The content of the file.
	 */
	public InputStream data;
}
